/*
 * Builds each enemy role's 3D look from axis boxes, tilted boxes, beams, lines and sprites, with
 * renderRole picking one routine per role. Each routine turns the frame time, velocity, ragdoll
 * flag and the enemy's action code and action time into pose values through envelope, smoothstep
 * and lerp, then places parts, starting with the legs and ending with the arms. Every limb uses
 * the same call order: a shoulder or hip point goes into origin, a hand or foot goal into target,
 * a bend point into craftPos, and after scaleLimb the two segments run from origin to forward and
 * from forward to right. The vectors shared with RenderContext and the three tmp vectors carry
 * points between these calls, so a value in them lasts only until the next call that writes that
 * vector.
 */
package org.example.render;

import org.example.audio.Effects;
import org.example.hud.CreatureBrain;
import org.example.hud.Enemy;
import org.example.hud.Game;
import org.example.hud.RenderState;
import org.example.pathing.Steering;
import org.joml.Vector3f;

// Creature draw routines for each enemy role: bodies, posed limbs, eyes, and staves/chains.
// Everything it needs comes from the {@link RenderContext}.
final class CreatureRenderer {
    private final RenderContext context;
    private final EffectRenderer effects;

    // Shared scratch vectors from the context.
    private final Vector3f origin;
    private final Vector3f target;
    private final Vector3f forward;
    private final Vector3f right;
    private final Vector3f craftPos;
    private final Vector3f scratch;
    private final Vector3f scratch2;
    /**
     * Private to this renderer, unlike the aliased vectors above. drawStaff, drawOrbChain and
     * drawRodTip overwrite all three, so a caller must not keep a value in them across those
     * calls.
     */
    private final Vector3f tmpA = new Vector3f();
    private final Vector3f tmpB = new Vector3f();
    private final Vector3f tmpC = new Vector3f();

    /**
     * Used to spread evenly spaced items around a circle, for example the three healer motes at
     * TWO_PI / 3 apart and the twelve shield rivets at TWO_PI / 12 apart.
     */
    private static final float TWO_PI = (float) Math.PI * 2.0f;

    private static final int TROLL_SKIN = 7635562;
    private static final int TROLL_BELLY = 9339494;
    private static final int TROLL_SHADE = 5660748;
    private static final int TROLL_NOSE = 8815720;
    private static final int TROLL_HAIR = 4862498;
    private static final int TROLL_LOINCLOTH = 8018492;
    private static final int TROLL_BELT = 4074012;
    private static final int TROLL_LUMP = 11051668;
    private static final int TROLL_SHOULDER = 6982204;
    private static final int BONE = 16773848;
    private static final int TROLL_EYE = 16764992;
    private static final int TROLL_CLAW_GLOW = 7009535;
    private static final int TROLL_MOUTH = 9054756;
    private static final int FUR_LIGHT = 6966838;
    private static final int FUR_DARK = 4863526;
    private static final int TROLL_SHOULDER_SHADE = 5138990;
    private static final int BUILDER_ROBE = 4876950;
    private static final int BUILDER_LEG = 3559026;
    private static final int BUILDER_APRON = 9724474;
    private static final int BUILDER_BELT = 4862498;
    private static final int GOLD = 15251528;
    private static final int BUILDER_SKIN = 15907988;
    private static final int BUILDER_BEARD = 13135918;
    private static final int BUILDER_BROW = 10113056;
    private static final int STEEL = 13159636;
    private static final int BUILDER_LEG_SHADE = 8015404;
    private static final int BUILDER_PACK = 14460008;
    private static final int BUILDER_LOAD = 12893356;
    private static final int BUILDER_FRAME = 9067056;
    private static final int LEADER_SKIN = 15241306;
    private static final int LEADER_CAPE = 10368040;
    private static final int LEADER_BANNER = 7611934;
    private static final int LEADER_MANTLE = 14208180;
    private static final int LEADER_ROBE = 4085380;
    private static final int LEADER_BELT = 6964264;
    private static final int LEADER_HAIR = 14212324;
    private static final int LEADER_BEARD = 4863014;
    private static final int LEADER_EYE = 16764992;
    private static final int HEALER_ROBE = 4097144;
    private static final int HEALER_HOOD = 2908762;
    private static final int HEALER_SKIN = 16047300;
    private static final int HEALER_HAIR = 16184042;
    private static final int HEALER_GLOW = 10157930;
    private static final int HEALER_EYE = 10157930;
    private static final int SHIELD_ARMOR = 9739948;
    private static final int SHIELD_TASSET = 4086406;
    private static final int SHIELD_LEG = 3032166;
    private static final int SHIELD_SKIN = 15775888;
    private static final int SHIELD_BEARD = 15909970;
    private static final int SHIELD_HELM = 13949152;
    private static final int SHIELD_BOARD = 10105896;
    private static final int SHIELD_CROSS = 14734000;
    private static final int SHIELD_RIVET = 9081502;

    /**
     * Caches the context's effect renderer and vectors once, so context.effects and the vectors
     * must already be set when this is built; later reassignments in the context would not be seen
     * here.
     */
    CreatureRenderer(RenderContext context) {
        this.context = context;
        this.effects = context.effects;
        this.origin = context.origin;
        this.target = context.target;
        this.forward = context.forward;
        this.right = context.right;
        this.craftPos = context.craftPos;
        this.scratch = context.scratch;
        this.scratch2 = context.scratch2;
    }

    // Dispatches to the draw routine for the enemy's role.
    void renderRole(Enemy e, RenderState st) {
        // Roles without a case fall to the empty default and draw nothing from this class.
        switch (e.role) {
            case TROLL -> renderTroll(e, st);
            case BUILDER -> renderBuilder(e, st);
            case LEADER -> renderLeader(e, st);
            case HEALER -> renderHealer(e, st);
            case SHIELD -> renderShield(e, st);
            default -> { }
        }
    }

    /**
     * Clamps first, so inputs outside 0..1 hold the end value; this lets callers pass raw
     * elapsed-time ratios. Example: t = 0.5 gives 0.25 × 2 = 0.5, and t = 0.25 gives 0.0625 × 2.5
     * ≈ 0.156.
     */
    private static float smoothstep(float t) {
        float x = Math.clamp(t, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    // 0→1 over [0,rise], then 1→0 over [rise,rise+fall]; zero outside that range.
    private static float envelope(float t, float rise, float fall) {
        // Example from the troll's action 3 with rise 0.15 and fall 0.9: t = 0.15 gives 1, t = 0.5
        // gives 1 − 0.35 / 0.9 ≈ 0.61, and t = 1.1 is past 1.05, so it gives 0. Every caller here
        // passes a positive rise and fall.
        if (t < 0 || t > rise + fall) return 0f;
        return t < rise ? t / rise : 1f - (t - rise) / fall;
    }

    private static float lerp(float a, float b, float t) {
        // Not clamped: t outside 0..1 extrapolates. Example: lerp(−0.75, −1.1, 0.5) = −0.925.
        return a + (b - a) * t;
    }

    // Box of size len, dy, dz at a world point, turned by the yaw sz, in the current tint.
    private void addLineAt(Vector3f p, float len, float dy, float dz, float sz,
                           int col, float dark) {
        // The glow channel is never below dark: 0.9 keeps a box glowing at least 0.9 even when the
        // current tint is fainter. A dark of 0 leaves the tint as is.
        effects.addLine(p.x, p.y, p.z, len, dy, dz, sz,
                Game.redOf(col) * effects.tintR,
                Game.greenOf(col) * effects.tintG,
                Game.blueOf(col) * effects.tintB,
                Math.max(effects.tintA, dark), -1);
    }

    // Foot box at the end of a leg: turned with its planted foot when the gait steps it, with the
    // body's yaw when the body is in the air, flung or its gait is halted.
    private void addHandLine(Enemy e, RenderState st, int side, Vector3f p,
                             float len, float dy, float dz, int col) {
        // The gait check comes before st.gait.legs is read, so a missing gait falls back to the
        // body's yaw and the legs array is never touched.
        float a = st.airborne || st.ragdoll || st.gait == null || st.gait.halted
                ? e.yaw : st.gait.legs[side].yaw;
        // The box centre drops by 30% of its height below the foot point; for the troll's
        // 0.30-high foot that is 0.09. Unlike addLineAt, the alpha is the tint alpha with no
        // floor.
        effects.addLine(p.x, p.y - dy * 0.3f, p.z, len, dy, dz, a,
                Game.redOf(col) * effects.tintR,
                Game.greenOf(col) * effects.tintG,
                Game.blueOf(col) * effects.tintB,
                effects.tintA, -1);
    }

    // Both legs (side 0 = −x): hip anchor, placed foot, two segments and the foot stroke.
    private void limbPair(Enemy e, RenderState st, float upperWidth, float lowerWidth,
                          int upperColor, int lowerColor, float footLen, float footHeight,
                          float footDepth, int footColor, float stride, float lift) {
        // Side 0 uses sgn −1, so the hip, foot placement and bend hint are mirrored across x for
        // the two legs from one set of proportions.
        RenderState.Proportions p = RenderState.proportions(e.role);
        // The foot target's local height is the role's negative half height, which sets the feet
        // at the bottom of the body box.
        float ly = -e.role.halfHeight;
        for (int s = 0; s < 2; s++) {
            float sgn = s == 0 ? -1f : 1f;
            // The hip anchor goes into origin, where the upper segment starts.
            effects.transformPoint(p.spreadX() * sgn, p.spreadY(), 0f, origin);
            // Places the foot for this side from the gait state, using stride and lift as step
            // length and height; its result is what scaleLimb and the segments below read.
            context.placeLimb(st, s, p.armX() * sgn, ly, p.armY(), stride, lift);
            // The bend hint lies 1 unit ahead in local space, pulled 0.15 outward per side. Legs
            // pass +1 here while every arm call in this class passes −1, so knees and elbows bend
            // in opposite directions.
            context.toWorld(0.15f * sgn, 0f, 1f, craftPos);
            // Must come after origin, the foot placement and craftPos are set: the two segments
            // read forward and right right after it.
            context.scaleLimb(p.upperLength(), p.lowerLength());
            context.segment(origin, forward, upperWidth, upperColor);
            context.segment(forward, right, lowerWidth, lowerColor);
            addHandLine(e, st, s, right, footLen, footHeight, footDepth, footColor);
        }
    }

    // One arm: shoulder anchor, upper segment to the elbow, lower segment to the hand.
    private void addSegmentPair(float ux, float uy, float uz, float upperLen, float lowerLen,
                                float dx, float dy, float dz, float upperWidth, float lowerWidth,
                                int upperColor, int lowerColor) {
        // Callers must set target to the hand goal before calling; only the shoulder (origin) and
        // bend hint (craftPos) are written here. On return, right holds the hand, which callers
        // read next for the hand box and held items.
        effects.transformPoint(ux, uy, uz, origin);
        context.toWorld(dx, dy, dz, craftPos);
        context.scaleLimb(upperLen, lowerLen);
        context.segment(origin, forward, upperWidth, upperColor);
        context.segment(forward, right, lowerWidth, lowerColor);
    }

    // Add a pair of symmetric eyes with brows. A non-negative eyeColor draws glowing
    // eyes; eyeColor = -1 draws white eyes with dark pupils.
    private void addEyePair(float ey, float ez, float ex, float sz, int browColor, int eyeColor) {
        // s runs −1 then +1, so each part is mirrored by multiplying its x by s.
        for (int s = -1; s <= 1; s += 2) {
            if (eyeColor >= 0) {
                context.glowBox(ex * s, ey, ez + 0.01f, sz * 1.3f, sz * 0.8f, 0.020f, eyeColor);
            } else {
                context.box(ex * s, ey, ez + 0.005f, sz * 1.4f, sz, 0.020f, 16447214, 0f);
                // The pupil sits 20% of the eye size nearer the centre line than the white, and
                // slightly lower. Example for the builder (ex 0.12, sz 0.06): white at x 0.12,
                // pupil at 0.108.
                context.box((ex - sz * 0.20f) * s, ey - sz * 0.1f, ez + 0.015f, sz * 0.7f, sz * 0.8f, 0.020f, 2760728, 0f);
            }
            // The brow sits just above the eye, twice its width, and the 0.22 × s tilt is mirrored
            // so both brows slope the same way about the face.
            context.boxTilted(ex * s, ey + sz * 1.05f, ez + 0.020f, sz * 2.0f, sz * 0.55f, 0.05f, 0f, 0.22f * s, browColor, 0f);
        }
    }

    // Arm swing opposite the leg gait; zero while posed.
    private float limbSway(Enemy e, RenderState st, int side) {
        // Reads the swing of the opposite leg (1 − side) and negates it, so each arm moves against
        // its own leg and with the other; 0.7 scales it down. Example: a leg swing of 0.2 gives an
        // arm offset of −0.14 on the other side.
        return st.ragdoll ? 0f : -context.swing(e, st, 1 - side, 0f) * 0.7f;
    }

    private void renderTroll(Enemy e, RenderState st) {
        float t = st.time;
        float roleTime = e.actionTime;
        byte act = e.action;
        boolean hidden = st.ragdoll;
        // Attack pose fraction (1 = fully raised/committed) from the live action.
        float charge = switch (act) {
            // Example: action 5 at 0.15 s gives 0.5 and stays at 1 from 0.30 s on; action 4 peaks
            // at 0.7 at 0.05 s and is 0 after 0.45 s.
            case 3 -> envelope(roleTime, 0.15f, 0.9f);
            case 4 -> envelope(roleTime, 0.05f, 0.4f) * 0.7f;
            case 5 -> Math.min(1f, roleTime / 0.30f);
            case 7 -> envelope(roleTime, 0.10f, 0.7f);
            default -> 0f;
        };

        // Heavy legs with the longest foot box; the last two values are stride 0.14 and lift 0.45,
        // the largest step lift of the five roles.
        limbPair(e, st, 0.54f, 0.48f, 7635562, 5660748, 0.64f, 0.30f, 0.86f, 5660748, 0.14f, 0.45f);

        // Dust, sound and camera shake for each foot that landed this frame.
        if (st.landedFeet != 0 && !effects.isBatching() && st.speed > 0.8f) {
            // Bit h of landedFeet marks leg h. The gait is read only inside this guard, which also
            // skips batched drawing and slow walking at speed 0.8 or less.
            for (int h = 0; h < 2; h++) {
                if ((st.landedFeet & (1 << h)) != 0) {
                    Vector3f hp = st.gait.legs[h].footPos;
                    effects.game.dust.emit(hp.x, hp.y + 0.1f, hp.z, 5, 2.2f, 0.6f,
                            0.30f, 14208440, 0f, -0.5f);
                    float dist = hp.distance(effects.game.playerPos);
                    // Only landings within 45 units of the player play a sound; the second foot
                    // passes a value 0.08 higher in the last argument.
                    if (dist < 45f) {
                        effects.game.playSound(Effects.SoundEvent.BOSS_STEP, hp,
                                0.30f, 1.7f + h * 0.08f);
                    }
                    // Shake falls off linearly with distance and is clamped at zero. Example: 11
                    // units away adds 0.09, and 22 or more adds nothing. Shake is added for every
                    // landed foot, so two feet in one frame add twice.
                    effects.game.shake += Math.max(0f, 0.18f * (1f - dist / 22f));
                }
            }
        }
        // Loincloth, belt and buckle; the flaps move with breathing and sway.
        float spray = (float) Math.sin(t * 3f) * 0.05f +
                Math.clamp(st.velocity * 0.04f, 0f, 0.25f);
        context.box(0f, -0.50f, 0f, 1.30f, 0.50f, 0.95f, 8018492, 0f);
        context.box(0f, -0.25f, 0.02f, 1.42f, 0.18f, 1.05f, 4074012, 0f);
        context.box(0f, -0.22f, 0.55f, 0.30f, 0.28f, 0.08f, 16773848, 0f);
        context.box(0f, -0.37f, 0.55f, 0.20f, 0.08f, 0.08f, 16773848, 0f);
        for (int s = -1; s <= 1; s += 2) {
            context.box(0.07f * s, -0.20f, 0.595f, 0.08f, 0.08f, 0.02f, 3811868, 0f);
        }
        // Spray is a small breathing wave plus velocity × 0.04 capped at 0.25; at velocity 5 and a
        // zero wave the front flap tilts 0.2 and the back flap tilts the other way by 0.12.
        context.boxTilted(0f, -0.86f, 0.46f, 0.64f, 0.52f, 0.08f, spray, 0f, 8018492, 0f);
        context.boxTilted(0f, -0.86f, -0.46f, 0.64f, 0.52f, 0.08f, -spray * 0.6f, 0f, 8018492, 0f);

        // Pelt fringes along the lower torso hem: uneven teeth hanging from the belt line.
        for (int i = -3; i <= 3; i++) {
            // floorMod keeps the index non-negative for the negative i, so heights cycle through
            // 0.20, 0.27 and 0.34. Example: i = −2 gives −5, floorMod 1, height 0.27; i = 2 gives
            // 23, floorMod 2, height 0.34.
            float fh = 0.20f + (Math.floorMod(i * 7 + 9, 3)) * 0.07f;
            // The centre moves down by half the height, so longer teeth reach lower from the same
            // belt line. With negative i, i % 2 is 0 or −1, so even indices on both sides get the
            // light fur.
            context.box(i * 0.19f, -0.38f - fh * 0.5f, 0.50f, 0.17f, fh, 0.10f, (i % 2 == 0) ? 6966838 : 4863526, 0f);
        }

        // torso: heavy belly + chest
        float chestMass = (float) Math.sin(t * 1.4f) * 0.03f + charge * 0.06f;
        context.box(0f, 0.50f, -0.10f, 1.80f, 1.15f, 1.25f, 7635562, 0f);           // back
        // chestMass is a breathing wave of ±0.03 plus 0.06 at full charge, so the belly swells by
        // up to about 0.09 and the chest plates move forward by half that.
        context.box(0f, -0.05f, 0.22f, 1.55f, 1.00f + chestMass, 1.00f + chestMass, 9339494, 0f);     // belly
        context.box(0f, -0.02f, 0.74f + chestMass * 0.5f, 1.15f, 0.72f, 0.12f, 9339494, 0f);     // chest
        context.box(0f, 0.16f, 0.80f + chestMass * 0.5f, 0.90f, 0.05f, 0.02f, 5660748, 0f);
        context.box(0f, -0.20f, 0.80f + chestMass * 0.5f, 0.80f, 0.05f, 0.02f, 5660748, 0f);
        context.box(0f, -0.05f, 0.80f + chestMass * 0.5f, 0.10f, 0.08f, 0.02f, 5660748, 0f);
        for (int s = -1; s <= 1; s += 2) {
            context.box(0.42f * s, 0.62f, 0.56f, 0.70f, 0.36f, 0.10f, 7635562, 0f);
        }
        // diagonal strap with bones
        context.boxTilted(0.05f, 0.42f, 0.84f, 0.16f, 1.60f, 0.06f, 0f, -0.62f, 4074012, 0f);
        for (int i = 0; i < 3; i++) {
            context.boxTilted(-0.30f + i * 0.30f, 0.16f + i * 0.26f, 0.88f, 0.10f, 0.20f, 0.06f, 0f, -0.62f, 16773848, 0f);
        }
        for (int s = -1; s <= 1; s += 2) {
            context.boxTilted(0.975f * s, 0.20f, 0.20f, 0.02f, 0.40f, 0.05f, 0.50f * s, 0f, 9339494, 0f);
            context.boxTilted(0.975f * s, 0.50f, -0.20f, 0.02f, 0.30f, 0.05f, -0.40f * s, 0f, 5660748, 0f);
        }
        for (int s = -1; s <= 1; s += 2) {
            context.box(0.82f * s, 0.35f, 0.02f, 0.30f, 1.10f, 1.10f, 5660748, 0f);
        }
        // hunched shoulders with lumps on the back
        context.box(0f, 1.02f, -0.18f, 2.20f, 0.50f, 1.10f, 7635562, 0f);
        context.box(0f, 1.22f, -0.35f, 1.30f, 0.35f, 0.80f, 7635562, 0f);
        context.box(-0.45f, 1.36f, -0.60f, 0.48f, 0.42f, 0.44f, 11051668, 0f);
        context.box(0.40f, 1.30f, -0.68f, 0.38f, 0.38f, 0.34f, 11051668, 0f);
        context.box(0.02f, 0.70f, -0.80f, 0.56f, 0.40f, 0.24f, 11051668, 0f);
        context.box(-0.30f, 0.25f, -0.74f, 0.34f, 0.30f, 0.20f, 11051668, 0f);
        for (int s = -1; s <= 1; s += 2) {
            context.box(0.90f * s, 1.30f, -0.05f, 0.54f, 0.20f, 0.66f, 6982204, 0f);
            context.box(0.98f * s, 1.20f, 0.24f, 0.30f, 0.14f, 0.20f, 5138990, 0f);
            for (int j = 0; j < 3; j++) {
                context.box((0.70f + j * 0.20f) * s, 1.00f - j % 2 * 0.08f, -0.35f, 0.20f, 0.36f + j % 2 * 0.12f, 0.50f,
                        j % 2 == 0 ? 6966838 : 4863526, 0f);
            }
        }
        context.box(0f, 1.16f, -0.62f, 1.60f, 0.40f, 0.30f, 6966838, 0f);
        context.box(0.60f, 0.70f, 0.62f, 0.10f, 0.10f, 0.04f, 5660748, 0f);
        context.box(-0.30f, 0.56f, 0.62f, 0.12f, 0.12f, 0.04f, 5660748, 0f);

        // ── fat head sunk between shoulders, no visible neck
        float headX = 1.38f + charge * 0.06f;
        float headZ = 0.72f;
        // Every head part is placed relative to this head height, which rises by 0.06 at full
        // charge, so the whole head lifts as one piece.
        context.box(0f, headX + 0.05f, headZ, 1.10f, 0.75f, 0.95f, 7635562, 0f);                 // cranium
        context.box(0f, headX + 0.32f, headZ + 0.40f, 1.16f, 0.20f, 0.26f, 5660748, 0f);         // brow ridge
        context.box(0f, headX - 0.04f, headZ + 0.60f, 0.30f, 0.30f, 0.30f, 8815720, 0f);         // nose
        context.box(0f, headX - 0.20f, headZ + 0.68f, 0.26f, 0.16f, 0.22f, 8815720, 0f);
        context.box(0f, headX + 0.14f, headZ + 0.54f, 0.18f, 0.16f, 0.20f, 8815720, 0f);
        // Eyes scale from 1 at rest to 1.5 at full charge; only the glowing box grows, not the
        // dark socket behind it.
        float eyeGlow = 1f + charge * 0.5f;
        for (int s = -1; s <= 1; s += 2) {
            context.box(0.07f * s, headX - 0.27f, headZ + 0.72f, 0.07f, 0.04f, 0.10f, 3820066, 0f);  // nostril
            context.box(0.24f * s, headX - 0.08f, headZ + 0.50f, 0.08f, 0.08f, 0.06f, 5660748, 0f);
            context.box(0.32f * s, headX + 0.17f, headZ + 0.48f, 0.26f, 0.16f, 0.04f, 3811868, 0f);  // socket
            context.boxTilted(0.34f * s, headX + 0.30f, headZ + 0.48f, 0.40f, 0.12f, 0.16f, 0f, 0.28f * s - charge * 0.12f * s, 5660748, 0f); // brow
            context.glowBox(0.32f * s, headX + 0.17f, headZ + 0.50f, 0.15f * eyeGlow, 0.10f * eyeGlow, 0.03f, 16764992);
            // Ears flick with time and lift on charge.
            float tuft = (float) Math.sin(t * 2.5f + s) * 0.06f + charge * 0.20f;
            // The ear angle is mirrored by s, and the sin phase is offset by s, so the two ears
            // flick out of step.
            context.boxTilted(0.66f * s, headX + 0.14f, headZ - 0.08f, 0.44f, 0.18f, 0.14f, 0f, s * (0.35f + tuft), 7635562, 0f);
        }
        // Hair lumps along the scalp.
        for (int i = 0; i < 4; i++) {
            context.box(0f, headX + 0.46f - i * 0.08f, headZ + 0.20f - i * 0.30f, 0.26f, 0.26f + (i == 1 ? 0.10f : 0f), 0.34f, 4862498, 0f);
        }
        // Jaw dropped by charge.
        float jaw = 0.05f + charge * 0.34f;
        // The dark mouth is drawn only once charge passes 0.10, that is once jaw exceeds 0.084;
        // below that the jaw box hides the gap.
        if (charge > 0.10f) context.box(0f, headX - 0.26f, headZ + 0.46f, 0.66f, 0.14f + jaw * 0.4f, 0.08f, 9054756, 0f);  // mouth dark
        // jaw is both the drop and the tilt: 0.05 at rest and 0.39 at full charge, so the jaw
        // lowers by up to about 0.1 and opens by that angle. The tusks and teeth below use the
        // same jaw value, so they move with it.
        context.boxTilted(0f, headX - 0.36f - jaw * 0.25f, headZ + 0.24f, 1.00f, 0.32f, 0.84f, jaw, 0f, 5660748, 0f);        // jaw
        for (int s = -1; s <= 1; s += 2) {
            // tusks and teeth
            context.boxTilted(0.34f * s, headX - 0.20f - jaw * 0.35f, headZ + 0.62f, 0.15f, 0.28f, 0.15f, jaw * 0.6f - 0.10f, 0f, 16774344, 0.15f);
            context.boxTilted(0.36f * s, headX - 0.02f - jaw * 0.35f, headZ + 0.60f, 0.10f, 0.12f, 0.10f, jaw * 0.6f - 0.10f, 0f, 15259816, 0.15f);
            context.boxTilted(0.14f * s, headX - 0.20f - jaw * 0.30f, headZ + 0.64f, 0.10f, 0.10f, 0.08f, jaw, 0f, 16774344, 0.10f);
        }
        context.boxTilted(0f, headX - 0.20f - jaw * 0.30f, headZ + 0.64f, 0.10f, 0.08f, 0.08f, jaw, 0f, 16774344, 0.10f);

        // Where the hands are held during staged attacks.
        Vector3f hold = effects.game.creatureBrain.computePose(e, tmpA);
        // computePose is given tmpA as its output, and this loop writes only tmpB, tmpC and
        // scratch, so the held pose stays valid for both arms.
        for (int s = 0; s < 2; s++) {
            float sgn = s == 0 ? -1f : 1f;
            // Walking pose: hands hang 1.25 out to each side, rise slightly with the size of the
            // swing, and move forward and back with it.
            float swing = limbSway(e, st, s);     // alternating gait
            float reach = 1.25f * sgn;
            float swingY = -0.75f + Math.abs(swing) * 0.15f;
            float armZ = 0.55f + swing;
            boolean staged = false;
            switch (act) {
                case 1: {                                // right hand reaches for the linked enemy
                    // Only the right arm (s = 1) looks up the linked enemy by id. If it is found,
                    // its world position is the hand goal and the local pose values are not used.
                    Enemy held = s == 1 ? Steering.findById(effects.game.enemies, e.linkId) : null;
                    if (held != null) {
                        target.set(held.pos);
                        staged = true;
                        break;
                    }
                    // No linked enemy found: the right arm falls back to a fixed reach forward.
                    if (s == 1) {
                        reach = 1.1f;
                        swingY = -0.6f;
                        armZ = 1.5f;
                        break;
                    }
                    // The left arm in action 1 always takes this pose, whether or not a link was
                    // found.
                    reach = -1.2f;
                    swingY = -0.3f;
                    armZ = 1.0f;
                    break;
                }
                case 2: {
                    if (s == 1) { staged = true; break; }
                    // The left arm waits 0.6 s, then rises over the next 0.4 s. Example: at 0.8 s
                    // lift is smoothstep(0.5) = 0.5, giving reach −0.925, height −0.575 and
                    // forward 1.225.
                    float lift = roleTime < 0.6f ? 0f : smoothstep((roleTime - 0.6f) / 0.4f);
                    reach = lerp(-0.75f, -1.1f, lift);
                    swingY = lerp(-1.45f, 0.30f, lift);
                    armZ = lerp(1.45f, 1.0f, lift);
                    break;
                }
                case 3:
                case 4:
                    // In actions 3 and 4 the right hand is staged at the held pose, and only the
                    // left arm's fixed pose depends on which action it is.
                    if (s == 1) { staged = true; break; }
                    if (act == 3) {
                        reach = -1.05f;
                        swingY = 1.0f;
                        armZ = 1.55f;
                        break;
                    }
                    reach = -1.2f;
                    swingY = 0.1f;
                    armZ = 0.2f;
                    break;
                case 5: {                                // both arms rise overhead
                    // Both arms move from their walking pose to overhead over 0.45 s; sgn keeps
                    // them on their own sides while they come in to 0.6.
                    float hopT = smoothstep(roleTime / 0.45f);
                    float upT = lerp(swingY, 2.5f, hopT);
                    reach = lerp(reach, 0.6f * sgn, hopT);
                    swingY = upT;
                    armZ = lerp(armZ, 0.3f, hopT);
                    break;
                }
                case 6: {
                    // mt stays 1 until 0.35 s and falls to 0 by 0.70 s, so the arms start low and
                    // far forward and return to a higher, nearer pose.
                    float mt = 1f - smoothstep((roleTime - 0.35f) / 0.35f);
                    reach = 0.55f * sgn;
                    swingY = lerp(-0.70f, -1.55f, mt);
                    armZ = lerp(0.80f, 1.65f, mt);
                    break;
                }
                case 7: {
                    // Same rise and fall as the charge for action 7, so the arms lift and drop in
                    // step with the head and jaw.
                    float ct = envelope(roleTime, 0.12f, 0.80f);
                    reach = lerp(reach, 0.50f * sgn, ct);
                    swingY = lerp(swingY, 1.35f, ct);
                    armZ = lerp(armZ, 1.25f, ct);
                    break;
                }
                case 8:
                    // Action 8 changes only the right arm; the left keeps its walking pose.
                    if (s == 1) { reach = 1.20f; swingY = -0.20f; armZ = 1.40f; }
                    break;
                default:
                    break;
            }
            // Posed bodies flail both arms instead of following the action.
            if (hidden) {
                // Clearing staged means the flail pose below also replaces the held pose and the
                // linked-enemy position.
                staged = false;
                reach = 1.5f * sgn;
                swingY = 0.8f;
                armZ = (float) Math.sin(t * 9f + s) * 0.5f;
            }
            if (staged) {
                // For action 1 target already holds the linked enemy's position, so it is not
                // overwritten with the held pose.
                if (act != 1) target.set(hold);
            } else {
                // Local pose values become a world point here; staged arms skip this because their
                // goals are already world points.
                effects.transformPoint(reach, swingY, armZ, target);
            }
            // Both troll segments use the skin colour, and the 0.62 and 0.56 widths make these the
            // thickest arms of the five roles.
            addSegmentPair(1.08f * sgn, 0.98f, 0.20f, 1.00f, 1.00f, 0.50f * sgn, -0.30f, -1.00f, 0.62f, 0.56f, 7635562, 7635562);
            // The left forearm carries a glowing stroke.
            if (s == 0) {
                // A point 72% of the way from elbow to hand along the forearm; the 0.9 floor keeps
                // the stroke glowing even when the tint alpha is lower.
                tmpB.set(forward).lerp(right, 0.72f);
                addLineAt(tmpB, 0.64f, 0.20f, 0.64f, e.yaw, 7009535,
                        0.9f);
            }
            addLineAt(right, 0.72f, 0.64f, 0.74f, e.yaw, 5660748, 0f);
            // Three fingers with bone claws.
            context.toWorld(0f, 0f, 1f, tmpB);
            for (int fi = -1; fi <= 1; fi++) {
                // Each finger starts 0.38 ahead of the hand and 0.10 below it, with fi spreading
                // the three fingers 0.22 apart across the body. The toWorld results are added to
                // world points, so they act as offsets turned with the body.
                tmpC.set(right).fma(0.38f, tmpB).add(0, -0.10f, 0);
                context.toWorld(fi * 0.22f, 0f, 0f, scratch);
                tmpC.add(scratch);
                addLineAt(tmpC, 0.20f, 0.26f, 0.12f, e.yaw, 7635562, 0f);
                tmpC.add(0, -0.16f, 0);
                addLineAt(tmpC, 0.12f, 0.08f, 0.10f, e.yaw, 16773848, 0f);
            }
            // thumb
            context.toWorld(-0.40f * sgn, 0.10f, 0.20f, scratch);
            // The 0.40 side offset is scaled by −sgn, so each thumb sits on the inner side of its
            // hand, toward the body's centre line.
            tmpC.set(right).add(scratch);
            addLineAt(tmpC, 0.14f, 0.24f, 0.22f, e.yaw, 7635562, 0f);
        }
    }

    private void renderBuilder(Enemy e, RenderState st) {
        float t = st.time;
        float roleTime = e.actionTime;
        // Actions 15 and 16 both swing the hammer; only 15 also raises the left hand and the
        // plank.
        boolean cast = e.action == 15 || e.action == 16;

        // Slim legs with stride 0.06, the shortest step of the five roles.
        limbPair(e, st, 0.20f, 0.17f, 3559026, 8015404, 0.25f, 0.13f, 0.36f, 8015404, 0.06f, 0.25f);

        // -------- TORSO: robe, belt and apron
        float lurch = Math.clamp(st.velocity * 0.04f, 0f, 0.30f);
        context.box(0f, 0.02f, 0f, 0.80f, 0.64f, 0.56f, 4876950, 0f);   // robe body
        context.box(0f, -0.14f, 0.08f, 0.86f, 0.36f, 0.52f, 4876950, 0f);
        context.box(0f, -0.25f, 0.02f, 0.88f, 0.10f, 0.60f, 4862498, 0f);
        context.box(0f, -0.25f, 0.32f, 0.14f, 0.10f, 0.04f, 15251528, 0.30f);  // buckle
        // The apron tilts back by velocity × 0.04, capped at 0.30, so at velocity 5 it leans 0.2.
        context.boxTilted(0f, -0.12f, 0.31f, 0.50f, 0.56f, 0.05f, -lurch, 0f, 9724474, 0f); // apron

        // backpack with its load and two poles
        context.box(0f, 0.12f, -0.36f, 0.56f, 0.74f, 0.10f, 9067056, 0f);
        context.box(0f, 0.32f, -0.50f, 0.72f, 0.12f, 0.26f, 14460008, 0f);
        context.box(0f, 0.46f, -0.50f, 0.66f, 0.12f, 0.26f, 14460008, 0f);
        context.box(0.14f, 0.70f, -0.48f, 0.30f, 0.30f, 0.28f, 12893356, 0f);
        context.box(-0.16f, 0.64f, -0.50f, 0.24f, 0.20f, 0.24f, 12893356, 0f);
        context.boxTilted(-0.24f, 0.98f, -0.46f, 0.10f, 0.90f, 0.08f, 0f, 0.28f, 14460008, 0f);
        context.boxTilted(0.28f, 0.90f, -0.54f, 0.10f, 0.70f, 0.08f, 0f, -0.35f, 14460008, 0f);
        context.box(0f, 0.39f, -0.50f, 0.76f, 0.04f, 0.30f, 15257760, 0f);
        context.box(0.10f, 0.50f, -0.64f, 0.04f, 0.50f, 0.04f, 15257760, 0f);

        // Straps and pouches.
        for (int s = -1; s <= 1; s += 2) {
            context.box(0.22f * s, 0.20f, 0.29f, 0.08f, 0.50f, 0.02f, 4862498, 0f);
            context.box(0.36f * s, -0.33f, 0.18f, 0.14f, 0.14f, 0.12f, 10116144, 0f); // pouch
        }
        context.box(0.10f, -0.20f, 0.345f, 0.18f, 0.12f, 0.02f, 10116144, 0f);
        context.box(0.10f, -0.10f, 0.345f, 0.04f, 0.16f, 0.03f, 11581636, 0f);

        // -------- HEAD
        float vz = 0.52f, vy = 0.10f;
        // While casting the head dips by up to 0.06, reached at 0.20 s and back to 0 by 0.34 s,
        // the same window as the hammer swing. Every head, helmet and beard part subtracts it, so
        // they move together.
        float headX = cast ? envelope(roleTime, 0.20f, 0.14f) * 0.06f : 0f;
        context.box(0f, vz - headX, vy, 0.46f, 0.42f, 0.42f, 15907988, 0f); // head

        context.box(0f, vz - 0.02f - headX, vy + 0.25f, 0.15f, 0.17f, 0.12f, 15769728, 0f); // nose

        // −1 selects white eyes with dark pupils.
        addEyePair(vz + 0.07f - headX, vy + 0.21f, 0.12f, 0.06f, 10113056, -1);

        for (int s = -1; s <= 1; s += 2) { // ears, horns and brows
            context.box(0.25f * s, vz - 0.02f - headX, vy + 0.02f, 0.06f, 0.12f, 0.10f, 15769728, 0f);
            context.box(0.30f * s, vz + 0.24f - headX, vy, 0.12f, 0.12f, 0.12f, 16773848, 0f);
            context.box(0.36f * s, vz + 0.36f - headX, vy -0.03f, 0.08f, 0.14f, 0.08f, 16773848, 0f);
            context.box(0.12f * s, vz - 0.10f - headX, vy +0.30f, 0.16f, 0.07f, 0.06f, 10113056, 0f);
            context.box(0.20f * s, vz - 0.14f - headX, vy +0.30f, 0.06f, 0.10f, 0.06f, 10113056, 0f);
        }
        // helmet
        context.box(0f, vz + 0.20f - headX, vy, 0.52f, 0.16f, 0.50f, 13159636, 0f);
        context.box(0f, vz + 0.13f - headX, vy, 0.56f, 0.05f, 0.54f, 10133676, 0f);    // rim
        context.box(0f, vz + 0.32f - headX, vy, 0.34f, 0.12f, 0.34f, 13159636, 0f);
        context.box(0f, vz + 0.30f - headX, vy, 0.06f, 0.20f, 0.54f, 15251528, 0.10f); // gold seam
        context.box(0f, vz + 0.10f - headX, vy + 0.265f, 0.06f, 0.14f, 0.03f, 10133676, 0f); // nose guard
        for (int s = -1; s <= 1; s += 2) {
            context.box(0.18f * s, vz + 0.20f - headX, vy + 0.255f, 0.04f, 0.04f, 0.02f, 15251528, 0.10f);
        }

        // -------- BEARD with two braids
        float bob = (float) Math.sin(t * 3.2f) * 0.04f - st.velocity * 0.006f;
        // The beard hangs from just under the head and follows the same dip. bob mixes a slow wave
        // with a velocity term, and the braid parts take 1.5 and 1.8 times it, so the tips swing
        // further than the beard.
        float yUpper = vz - 0.20f - headX;
        context.box(0f, yUpper, vy + 0.20f, 0.50f, 0.28f, 0.16f, 13135918, 0f);
        context.boxTilted(0f, yUpper - 0.22f, vy + 0.25f + bob, 0.44f, 0.26f, 0.14f, bob, 0f, 13135918, 0f);
        for (int s = -1; s <= 1; s += 2) {
            context.box(0.14f * s, yUpper - 0.42f, vy + 0.27f + bob * 1.5f, 0.09f, 0.20f, 0.09f, 10113056, 0f);
            context.box(0.14f * s, yUpper - 0.54f, vy + 0.28f + bob * 1.8f, 0.10f, 0.06f, 0.10f, 15251528, 0.20f); // braid tips
        }
        // ================= ARMS: the right hand holds the hammer; casting swings it
        for (int s = 0; s < 2; s++) {
            // Same side sign as the other roles: s = 0 is the left arm at −x.
            float sgn = s == 0 ? -1f : 1f;
            float swing = limbSway(e, st, s);   // alternating gait
            float reach = 0.46f * sgn;
            float swingX = -0.22f + Math.abs(swing) * 0.15f;
            float armZ = 0.20f + swing;
            if (s == 1) {
                if (cast) {                            // raise the hammer, then bring it down
                    // wp is progress through a 0.34 s swing.
                    float wp = roleTime / 0.34f;
                    // The hammer rises during the first 55% (up to about 0.187 s), then comes down
                    // over the next 20% (to about 0.255 s). After that smoothstep clamps, so the
                    // arm holds the final down pose. Example: at about 0.094 s, c = 0.5, giving
                    // reach 0.335, height 0.425 and forward 0.185.
                    if (wp < 0.55f) {
                        float c = smoothstep(wp / 0.55f);
                        reach = lerp(0.42f, 0.25f, c);
                        swingX = lerp(0.00f, 0.85f, c);
                        armZ = lerp(0.35f, 0.02f, c);
                    } else {
                        // The down stroke starts from the end values of the raise, 0.25, 0.85 and
                        // 0.02, so the hand does not jump between the two phases.
                        float c = smoothstep((wp - 0.55f) / 0.20f);
                        reach = lerp(0.25f, 0.20f, c);
                        swingX = lerp(0.85f, -0.55f, c);
                        armZ = lerp(0.02f, 0.82f, c);
                    }
                } else {                               // rest at side
                    // Out of a cast the right arm swings at half the walking offset, which keeps
                    // the hammer steadier than the free hand.
                    reach = 0.48f;
                    swingX = -0.30f + Math.abs(swing) * 0.10f;
                    armZ = 0.16f + swing * 0.5f;
                }
            } else if (cast && e.action == 15) {
                // Only action 15 holds the left hand forward; in action 16 it keeps swinging.
                reach = -0.28f; swingX = -0.20f; armZ = 0.62f; // left hand held forward
            }
            // The flail pose is applied last, so it replaces every pose above, including the cast
            // swing.
            if (st.ragdoll) {                            // posed bodies flail both arms
                reach = 0.70f * sgn;
                swingX = 0.40f;
                armZ = (float) Math.sin(t * 13f + s) * 0.3f;
            }
            // Local pose values become the world hand goal that addSegmentPair reads from target.
            effects.transformPoint(reach, swingX, armZ, target);
            addSegmentPair(0.46f * sgn, 0.24f, 0.02f, 0.30f, 0.30f, 0.30f * sgn, -0.20f, -1f, 0.18f, 0.16f, 4876950, 15907988);
            addLineAt(right, 0.15f, 0.15f, 0.15f, e.yaw, 15907988, 0f);
            if (s == 1) {                              // right hand: hammer
                // drawStaff runs after the arm is drawn, because it reads forward and right as
                // elbow and hand.
                drawStaff(e, cast);
            }
            if (s == 0 && cast && e.action == 15) { // plank held in the left hand
                // The plank sits 0.05 below the left hand and is turned 0.30 off the body's yaw.
                // This runs when s = 0, before drawStaff overwrites tmpB on the next pass.
                tmpB.set(right).add(0f, -0.05f, 0f);
                effects.addLine(tmpB.x, tmpB.y, tmpB.z, 0.70f, 0.08f, 0.22f, e.yaw + 0.30f,
                        Game.redOf(14460008) * effects.tintR, Game.greenOf(14460008) * effects.tintG, Game.blueOf(14460008) * effects.tintB, effects.tintA, -1);
            }
        }
    }

    /**
     * Reads forward and right from the last arm drawn, so it must be called right after that arm's
     * addSegmentPair. It leaves tmpA, tmpB, tmpC, scratch and scratch2 overwritten.
     */
    private void drawStaff(Enemy e, boolean cast) {
        // The unit direction from elbow to hand, so the haft continues the forearm.
        tmpB.set(right).sub(forward).normalize();
        // hammer haft along the forearm direction, out of the fist
        tmpA.set(right).fma(-0.10f, tmpB);
        // The haft runs from 0.10 behind the hand to 0.62 past it, and the head is centred on that
        // far end.
        tmpC.set(right).fma(0.62f, tmpB);
        effects.addBeam(tmpA.x,tmpA.y,tmpA.z, tmpC.x,tmpC.y,tmpC.z, 0.08f, effects.tintR,effects.tintG,effects.tintB,effects.tintA, 34); // haft

        // Crossing the body's turned x axis with the haft gives a direction across both, so the
        // head lies across the haft.
        context.toWorld(1f, 0f, 0f, scratch);
        scratch.cross(tmpB).normalize();                                    // crosswise for a double face
        // When the haft is parallel to that axis the cross product is zero and normalizing gives
        // non-finite values; world up is used instead.
        if (!Float.isFinite(scratch.x)) scratch.set(0, 1, 0);
        // The head spans 0.20 to each side of the haft end, 0.40 in all.
        tmpA.set(tmpC).fma(-0.20f, scratch);
        scratch2.set(tmpC).fma(0.20f, scratch);
        effects.addBeam(tmpA.x,tmpA.y,tmpA.z, scratch2.x,scratch2.y,scratch2.z, 0.26f, effects.tintR,effects.tintG,effects.tintB,effects.tintA, 31); // hammer head
        // The glow sprite sits on the haft end, the head's centre, and shows for the whole cast,
        // both while raising and after the stroke.
        if (cast) {                                                          // glow at the hammer head while casting
            effects.addSprite(tmpC.x, tmpC.y, tmpC.z, 0.12f, 0f, 16765040);
        }
    }

    /**
     * Draws the action-10 rally: the left hand with its chain rises over 0.6 s, and the right hand
     * is raised once the cast begins.
     */
    private void renderLeader(Enemy e, RenderState st) {
        float t = st.time;
        float roleTime = e.actionTime;
        boolean rally = e.action == 10;
        // Casting is the late part of a rally, after 0.90 s, and gates the raised right arm and
        // the spark at the chain's end.
        boolean casting = rally && roleTime > 0.90f;
        // rz drives both the left hand's rise and the chain's lift. Example: at 0.30 s it is
        // smoothstep(0.5) = 0.5.
        float rz = rally ? smoothstep(roleTime / 0.60f) : 0f;

        limbPair(e, st, 0.24f, 0.20f, 4085380, 6964264, 0.26f, 0.12f, 0.36f, 6964264, 0.07f, 0.35f);

        // -------- TORSO: robe, belt and mantle
        context.box(0f, 0.12f, 0.0f, 0.80f, 0.95f, 0.52f, 4085380, 0f);
        context.box(0f, 0.30f, 0.20f, 0.68f, 0.50f, 0.18f, 13146684, 0.05f);
        context.box(0f, -0.33f, 0.0f, 0.84f, 0.12f, 0.56f, 6964264, 0f);
        context.box(0f, -0.33f, 0.28f, 0.16f, 0.12f, 0.04f, 15251528, 0.30f); // buckle

        context.box(0f, 0.63f, -0.02f, 1.06f, 0.22f, 0.66f, 14208180, 0f);
        for (int i = -2; i <= 2; i++) {
            context.box(i * 0.21f, 0.48f - (i & 1) * 0.04f, 0.30f, 0.18f, 0.12f + (i & 1) * 0.06f, 0.08f, 14734524, 0f);
        }
        for (int s = -1; s <= 1; s += 2) {
            context.box(0.32f * s, 0.62f, 0.33f, 0.12f, 0.12f, 0.04f, 15251528, 0.25f); // clasps
        }
        context.boxTilted(0f, 0.22f, 0.30f, 0.66f, 0.04f, 0.03f, 0f, 0.35f, 13685980, 0f);

        // Cape, blown by sway.
        float swing = Math.clamp(st.velocity * 0.05f, 0f, 0.45f) + (float) Math.sin(t * 2.6f) * 0.04f;
        // swing is velocity × 0.05, capped at 0.45, plus a small wave; the cape tilts back by it
        // and moves up and back with it.
        context.boxTilted(0f, 0.02f - swing * 0.1f, -0.34f - swing * 0.4f, 0.82f, 1.15f, 0.06f, -swing, 0f, 10368040, 0f);
        // Banner pole on the back with its cross bar and finial.
        effects.transformPoint(-0.20f, -0.25f, -0.38f, scratch);
        // Pole from local height −0.25 to 2.15 on the back; the cross bar at 2.05 and the finial
        // at 2.22 sit at its top.
        effects.transformPoint(-0.20f, 2.15f, -0.38f, scratch2);
        effects.addBeam(scratch.x, scratch.y, scratch.z, scratch2.x, scratch2.y, scratch2.z, 0.07f, effects.tintR, effects.tintG, effects.tintB, effects.tintA, 34);
        context.box(-0.20f, 2.05f, -0.38f, 0.74f, 0.07f, 0.07f, 15251528, 0.20f);
        context.box(-0.20f, 2.22f, -0.38f, 0.12f, 0.12f, 0.12f, 15251528, 0.40f);
        for (int i = 0; i < 3; i++) { // banner strips waving behind the pole
            // Each lower strip lags 0.9 in phase and waves more (0.06, 0.11, 0.16), and all lean
            // with 0.4 of the cape swing; the strips alternate two colours.
            float rs = (float) Math.sin(t * 4.2f - i * 0.9f) * (0.06f + i * 0.05f) + swing * 0.4f;
            context.boxTilted(-0.20f, 1.83f - i * 0.30f, -0.38f - rs, 0.64f - i * 0.08f, 0.30f, 0.04f, rs * 1.5f, 0f, i % 2 == 0 ? 10368040 : 7611934, 0f);
        }
        // The emblem uses the second strip's wave (phase −0.9, amplitude 0.11) without its swing
        // share, so it ripples with that strip.
        context.glowBox(-0.20f, 1.62f, -0.41f - (float) Math.sin(t * 4.2f - 0.9f) * 0.11f, 0.16f, 0.20f, 0.02f, 16764992); // banner emblem

        // -------- HEAD with antlers and beard
        float headY = 0.95f + rz * 0.04f;
        float headZ = 0.12f;
        // Every head, hair, antler and beard part is placed from headY, which rises by up to 0.04
        // with the rally.
        context.box(0f, headY, headZ, 0.42f, 0.42f, 0.40f, 15241306, 0f);
        context.box(0f, headY - 0.02f, headZ + 0.22f, 0.12f, 0.14f, 0.10f, 15769712, 0f);
        addEyePair(headY + 0.05f, headZ + 0.20f, 0.10f, 0.07f, 4863014, 16764992);
        context.box(0f, headY + 0.10f, headZ + 0.245f, 0.06f, 0.16f, 0.03f, 14212324, 0f);
        for (int s = -1; s <= 1; s += 2) {
            context.box(0.20f * s, headY - 0.02f, headZ + 0.10f, 0.06f, 0.26f, 0.22f, 14212324, 0f);
            context.box(0.13f * s, headY - 0.12f, headZ + 0.22f, 0.12f, 0.06f, 0.06f, 4863014, 0f);
            context.box(0.30f * s, headY + 0.24f, headZ - 0.02f, 0.16f, 0.14f, 0.14f, 16773848, 0f);
            context.box(0.44f * s, headY + 0.40f, headZ - 0.06f, 0.13f, 0.20f, 0.13f, 16773848, 0f);
            context.box(0.50f * s, headY + 0.60f, headZ - 0.12f, 0.10f, 0.22f, 0.10f, 16773848, 0f);
            context.box(0.48f * s, headY + 0.76f, headZ - 0.20f, 0.07f, 0.14f, 0.07f, 16773848, 0f);
        }
        context.box(0f, headY + 0.18f, headZ - 0.02f, 0.48f, 0.20f, 0.46f, 14212324, 0f);
        context.box(0f, headY + 0.30f, headZ - 0.02f, 0.30f, 0.10f, 0.30f, 15251528, 0.15f);
        context.box(0f, headY - 0.26f, headZ + 0.16f, 0.30f, 0.22f, 0.12f, 4863014, 0f);
        context.box(0f, headY - 0.44f, headZ + 0.18f, 0.12f, 0.20f, 0.10f, 4863014, 0f);

        // ================= ARMS: left hand carries the orb chain, right hand a rod
        for (int s = 0; s < 2; s++) {
            float sgn = s == 0 ? -1f : 1f;
            float armSwing = limbSway(e, st, s);
            float swingX = 0.50f * sgn;
            float swingY = -0.28f + Math.abs(armSwing) * 0.15f;
            float armZ = 0.25f + armSwing;
            // The left hand moves from beside the hip to just under the head height as rz goes
            // from 0 to 1.
            if (s == 0) {                          // left hand rises toward the face as RALLY builds
                swingX = lerp(-0.52f, -0.14f, rz);
                swingY = lerp(-0.18f, headY - 0.05f, rz);
                armZ = lerp(0.30f, 0.46f, rz);
            } else if (casting) {                  // right hand raised once the rally casts
                swingX = 0.55f;
                swingY = 1.25f;
                armZ = 0.75f;
            }
            // A shielded leader raises both hands to the same height, overriding the rally poses
            // above.
            if (e.shielded) {
                swingX = 0.35f * sgn;
                swingY = 0.95f;
                armZ = 0.55f;
            }
            // The flail pose is checked last, so it outranks shielded, which outranks the rally
            // poses.
            if (st.ragdoll) {                        // posed bodies flail both arms
                swingX = 0.90f * sgn;
                swingY = 0.60f;
                armZ = (float) Math.sin(t * 11f + s) * 0.40f;
            }
            // Local pose values become the world hand goal that addSegmentPair reads.
            effects.transformPoint(swingX, swingY, armZ, target);
            addSegmentPair(0.50f * sgn, 0.52f, 0.00f, 0.38f, 0.38f, 0.30f * sgn, -0.30f, -1f, 0.20f, 0.18f, 4085380, 15241306);
            addLineAt(right, 0.17f, 0.17f, 0.17f, e.yaw, 15241306, 0f);
            if (s == 0) {
                // The chain and rod are drawn after each arm, because both read the hand (right)
                // and elbow (forward) just written.
                drawOrbChain(e, rz, casting);
            } else {
                drawRodTip(e);
            }
        }
    }

    /**
     * Draws a three-link chain from the hand; charge (the rally fraction) swings it from hanging
     * down and back to raised up and forward. It overwrites tmpA, tmpB, tmpC and scratch.
     */
    private void drawOrbChain(Enemy e, float charge, boolean casting) {
        float clw = lerp(-0.15f, 0.05f, charge);
        float cly = lerp(-0.35f, 0.50f, charge);
        float clz = lerp(-0.40f, 0.55f, charge);
        context.toWorld(clw, cly, clz, tmpB);
        // Example: at charge 0 the turned direction (−0.15, −0.35, −0.40) points down and back; at
        // 1 the direction (0.05, 0.50, 0.55) points up and forward.
        tmpB.normalize();                                                  // chain direction
        // Body up turned to world; each link also rises by 0.07 × i along it, so the chain curls
        // upward as it goes.
        context.toWorld(0f, 1f, 0f, scratch);
        float[] sphereSteps  = { 0.24f, 0.26f, 0.22f };
        float[] sigSize = { 0.07f, 0.11f, 0.17f };
        tmpA.set(right);                                   // start at the hand
        for (int i = 0; i < 3; i++) {
            // Link i runs from the previous end, with lengths 0.24, 0.26 and 0.22 and widths
            // growing from 0.07 to 0.17.
            tmpC.set(tmpA).fma(sphereSteps[i], tmpB).fma(0.07f * i, scratch);
            effects.addBeam(tmpA.x, tmpA.y, tmpA.z, tmpC.x, tmpC.y, tmpC.z, sigSize[i],
                    Game.redOf(16773848) * effects.tintR, Game.greenOf(16773848) * effects.tintG, Game.blueOf(16773848) * effects.tintB, effects.tintA, -1);
            if (i > 0) {
                // From the second link on, a gold box slightly larger than the link's width sits
                // at its midpoint; tmpA is then reset to the link end for the next step.
                tmpA.lerp(tmpC, 0.5f);
                addLineAt(tmpA, sigSize[i] + 0.025f, sigSize[i] + 0.025f, sigSize[i] + 0.025f, e.yaw, 15251528, 0.25f);
            }
            tmpA.set(tmpC);
        }
        // After the loop tmpA holds the last link's end, where the spark sits; its size pulses by
        // ±0.05 with the game time.
        if (casting) {
            effects.addSprite(tmpA.x, tmpA.y, tmpA.z, 0.16f + 0.05f * (float) Math.sin(effects.game.time * 30f),
                    effects.game.time * 3f, 16769136);     // flickering spark at the chain's end while casting
        }
    }

    /**
     * Draws a rod along the forearm from the last arm drawn, like drawStaff but with a flat tip
     * box to one side. It overwrites tmpA, tmpB, tmpC, scratch and scratch2.
     */
    private void drawRodTip(Enemy e) {
        // The unit direction from elbow to hand; the rod runs from 0.12 behind the hand to 0.55
        // past it.
        tmpB.set(right).sub(forward).normalize();
        tmpA.set(right).fma(-0.12f, tmpB);
        tmpC.set(right).fma(0.55f, tmpB);
        effects.addBeam(tmpA.x, tmpA.y, tmpA.z, tmpC.x, tmpC.y, tmpC.z, 0.07f, effects.tintR,effects.tintG,effects.tintB,effects.tintA, 34); // rod
        context.toWorld(0f, 0f, 1f, scratch);
        scratch.cross(tmpB).normalize();
        // Crosses the body's turned forward axis with the rod; when the two are parallel the
        // result is non-finite and x is used instead.
        if (!Float.isFinite(scratch.x)) scratch.set(1, 0, 0);
        // The tip box is set 0.14 to the side of the rod's far end.
        scratch2.set(tmpC).fma(0.14f, scratch);
        effects.addLine(scratch2.x, scratch2.y, scratch2.z, 0.08f, 0.28f, 0.24f, e.yaw, effects.tintR * 0.95f,effects.tintG * 0.97f,effects.tintB, effects.tintA, 31); // rod tip
    }

    /**
     * Action 12 is healing (left hand raised with a glow, motes fully opaque, orb flickering) and
     * action 13 is salve (orb growing); any other action is idle.
     */
    private void renderHealer(Enemy e, RenderState st) {
        float t = st.time;
        boolean heal = e.action == 12;
        boolean salve = e.action == 13;
        limbPair(e, st, 0.12f, 0.11f, 2908762, 9067056, 0.16f, 0.08f, 0.26f, 9067056, 0.05f, 0.30f);
        // The lean is capped between −0.15 and 0.20; the skirt and hem tilt back by it, and the
        // hem also slides by 0.3 of it.
        float bob = Math.clamp(st.velocity * 0.03f, -0.15f, 0.20f) + (float) Math.sin(t * 2.4f) * 0.02f;
        context.boxTilted(0f, -0.62f, 0f, 0.72f, 0.62f, 0.66f, -bob, 0f, 2908762, 0f);         // skirt
        context.boxTilted(0f, -0.90f, -bob * 0.3f, 0.80f, 0.08f, 0.74f, -bob, 0f, 15251528, 0.15f);  // hem lining
        context.box(0f, -0.20f, 0f, 0.60f, 0.46f, 0.50f, 4097144, 0f);
        context.box(0f, 0.24f, 0f, 0.52f, 0.50f, 0.40f, 4097144, 0f);        // torso

        context.box(0f, -0.02f, 0.02f, 0.63f, 0.08f, 0.52f, 15251528, 0.15f);  // sash
        context.box(0f, 0.24f, 0.205f, 0.10f, 0.44f, 0.02f, 16049856, 0f);
        context.box(0f, -0.20f, 0.255f, 0.10f, 0.40f, 0.02f, 16049856, 0f);
        context.box(0f, 0.50f, 0.02f, 0.56f, 0.06f, 0.44f, 16049856, 0f);
        context.glowBox(0f, 0.34f, 0.21f, 0.06f, 0.07f, 0.02f, 10157930);

        // -------- HEAD: hood, glowing eyes, long hair
        float headY = 0.80f;
        float headZ = 0.08f;
        context.box(0f, headY, headZ, 0.32f, 0.34f, 0.32f, 16047300, 0f);
        context.box(0f, headY + 0.20f, headZ - 0.03f, 0.44f, 0.12f, 0.44f, 2908762, 0f);
        context.box(0f, headY + 0.02f, headZ - 0.17f, 0.44f, 0.44f, 0.12f, 2908762, 0f);
        addEyePair(headY + 0.03f, headZ + 0.16f, 0.08f, 0.05f, 16184042, 10157930);
        context.box(0f, headY - 0.04f, headZ + 0.18f, 0.06f, 0.10f, 0.05f, 15254696, 0f);
        context.box(0f, headY + 0.14f, headZ + 0.165f, 0.30f, 0.06f, 0.02f, 15251528, 0.20f);       // circlet

        for (int s = -1; s <= 1; s += 2) {
            context.box(0.20f * s, headY, headZ - 0.02f, 0.06f, 0.42f, 0.38f, 2908762, 0f);
            float swZ = (float) Math.sin(t * 2.0f + s) * 0.03f;
            context.box(0.13f * s, headY - 0.34f, headZ + 0.14f + swZ, 0.08f, 0.44f, 0.08f, 16184042, 0f);
            context.box(0.13f * s, headY - 0.20f, headZ + 0.14f + swZ, 0.10f, 0.05f, 0.10f, 15251528, 0.20f);
            context.box(0.24f * s, -0.12f, 0.18f, 0.12f, 0.14f, 0.10f, 10119738, 0f);
        }
        for (int i = -2; i <= 2; i++) {
            context.box(i * 0.08f, 0.44f - Math.abs(i) * 0.035f, 0.205f, 0.05f, 0.06f, 0.02f, 14214352, 0f);
        }
        context.box(0f, headY + 0.32f, headZ - 0.08f, 0.20f, 0.12f, 0.20f, 2908762, 0f);

        // Three motes circling the body.
        if (!effects.isBatching()) {
            // Motes are skipped in batched drawing. The three sit 120 degrees apart on a 0.62
            // ring, circle at 1.6 radians per second and bob out of step by index.
            for (int i = 0; i < 3; i++) {
                float a = t * 1.6f + i * TWO_PI / 3f;
                effects.transformPoint((float) Math.cos(a) * 0.62f,
                        0.15f + (float) Math.sin(t * 2.3f + i) * 0.10f,
                        (float) Math.sin(a) * 0.62f, tmpA);
                // The mote box is turned by its own ring angle; alpha is 1 while healing and 0.6
                // otherwise.
                effects.addLine(tmpA.x, tmpA.y, tmpA.z, 0.12f, 0.16f, 0.06f, a, 0.72f, 1.00f, 0.55f, heal ? 1f : 0.6f, -1);
            }
        }
        // Staff from the body to the floating orb.
        Vector3f orb = CreatureBrain.holdPoint(e, tmpC);
        // holdPoint writes into tmpC. Its offset from the enemy position is kept and moved onto
        // the effects origin, so the orb sits in the same frame as the other effect points.
        orb.add(effects.originX - e.pos.x,
                effects.originY - e.pos.y, effects.originZ - e.pos.z);
        boolean idle = !heal && !salve;
        // Idle holds the staff base lower and further out; heal and salve bring it up and forward.
        effects.transformPoint(idle ? 0.52f : 0.46f, idle ? -0.8f : -0.35f, idle ? 0.28f : 0.4f, tmpB);
        effects.addBeam(tmpB.x, tmpB.y, tmpB.z, orb.x, orb.y, orb.z, 0.07f, effects.tintR, effects.tintG, effects.tintB, effects.tintA, 34); // staff shaft
        for (int i = 1; i <= 2; i++) {                             // two gold knots near the orb
            // The two knots sit 8% and 14% of the way from the orb toward the base.
            tmpA.set(orb).lerp(tmpB, 0.06f * i + 0.02f);
            addLineAt(tmpA, 0.12f, 0.06f, 0.12f, e.yaw, 15251528, 0.20f);
        }
        // tmpA is reused here; tmpB (the staff base) and orb (tmpC) must stay untouched until the
        // arm loop, which grips between them.
        tmpA.set(orb).lerp(tmpB, 0.2f);
        addLineAt(tmpA, 0.10f, 0.20f, 0.16f, e.yaw + 0.40f, 16184042, 0f);
        // Healing flickers between 0.22 and 0.30; salve grows from 0.20 to 0.32 over 0.6 s (at 0.3
        // s it is 0.26); idle stays at 0.17.
        float orbGlow = heal ? 0.26f + 0.04f * (float) Math.sin(t * 12f) : salve ? 0.20f + 0.12f * Math.min(1f, e.actionTime / 0.6f) : 0.17f;
        effects.addSprite(orb.x, orb.y, orb.z, orbGlow, t * 2f, 10157930);
        effects.addSprite(orb.x, orb.y, orb.z, orbGlow * 0.55f, -t * 3f, 16777152);
        for (int i = 0; i < 2; i++) {                              // two sparks orbiting the orb
            // The two sparks are half a turn apart on a 0.24 ring, and their height bobs at half
            // the orbit rate.
            float oa = t * 3f + i * (float) Math.PI;
            effects.addSprite(orb.x + (float) Math.cos(oa) * 0.24f, orb.y + (float) Math.sin(oa * 0.5f) * 0.08f,
                    orb.z + (float) Math.sin(oa) * 0.24f, 0.06f, oa, 16773248);
        }
        // -------- ARMS: the right hand grips the staff; the left lifts while healing
        for (int s = 0; s < 2; s++) {
            float sgn = s == 0 ? -1f : 1f;
            if (s == 1) {
                // The right hand grips 45% of the way from the staff base to the orb, so it moves
                // with the orb.
                target.set(tmpB).lerp(orb, 0.45f);
            } else {
                float swing = limbSway(e, st, s);
                // While healing the left hand is raised and held still; otherwise it swings with
                // the gait.
                if (heal) {
                    effects.transformPoint(-0.30f, 0.55f, 0.60f, target);
                } else {
                    effects.transformPoint(-0.38f, -0.25f + Math.abs(swing) * 0.10f, 0.12f + swing * 0.6f, target);
                }
            }
            // Replaces either goal above after it is set, so a flung healer lets go of the staff
            // pose.
            if (st.ragdoll) {
                effects.transformPoint(0.60f * sgn, 0.50f, (float) Math.sin(t * 12f + s) * 0.30f, target);
            }
            addSegmentPair(0.30f * sgn, 0.40f, 0.00f, 0.30f, 0.30f, 0.30f * sgn, -0.30f, -1f, 0.13f, 0.11f, 4097144, 16047300);
            addLineAt(right, 0.12f, 0.12f, 0.12f, e.yaw, 16047300, 0f);
            // The healing glow is placed on the left hand, which right holds just after
            // addSegmentPair.
            if (s == 0 && heal) {
                effects.addSprite(right.x, right.y, right.z, 0.12f + 0.03f * (float) Math.sin(t * 15f), t, 10157930);
            }
        }
    }

    // SHIELD: the round shield hangs on the back and comes to the front when raised;
    // the right hand holds a rod.
    private void renderShield(Enemy e, RenderState st) {
        // The shield is raised either by a dash or by action 19 on a body that is not flung.
        float t = st.time;
        boolean raised = CreatureBrain.isShieldDashing(e) || (e.action == 19 && !st.ragdoll);
        // Only action 19 pushes the shield forward: it moves out over 0.18 s and back over 0.35 s.
        // During a dash without action 19, raise is 0 and the shield stays at 0.93.
        float raise = e.action == 19 ? envelope(e.actionTime, 0.18f, 0.35f) : 0f;

        limbPair(e, st, 0.26f, 0.22f, 3032166, 6964264, 0.28f, 0.14f, 0.40f, 6964264, 0.07f, 0.32f);

        // -------- BODY: broad and armoured
        context.box(0f, 0.20f, 0f, 0.90f, 0.90f, 0.58f, 9739948, 0f);       // torso
        context.box(0f, -0.30f, 0f, 0.88f, 0.34f, 0.62f, 4086406, 0f);       // tassets
        context.box(0f, -0.13f, 0f, 0.92f, 0.10f, 0.64f, 6964264, 0f);       // belt
        context.box(0f, -0.13f, 0.32f, 0.14f, 0.10f, 0.04f, 15251528, 0.30f); // buckle

        for (int s = -1; s <= 1; s += 2) {
            context.box(0.52f * s, 0.60f, 0f, 0.34f, 0.22f, 0.42f, 13949152, 0f);// shoulders
        }

        // -------- HEAD: winged helm with a nose guard, and a beard
        float headY = 0.92f;
        float headZ = 0.06f;
        context.box(0f, headY, headZ, 0.40f, 0.40f, 0.40f, 15775888, 0f);
        context.box(0f, headY + 0.15f, headZ, 0.46f, 0.22f, 0.46f, 13949152, 0f);
        context.box(0f, headY + 0.28f, headZ, 0.26f, 0.10f, 0.26f, 13949152, 0f);
        context.box(0f, headY + 0.0f, headZ + 0.22f, 0.07f, 0.24f, 0.05f, 13949152, 0f);
        context.box(0f, headY + 0.06f, headZ + 0.20f, 0.42f, 0.04f, 0.04f, 9081502, 0f);
        addEyePair(headY - 0.01f, headZ + 0.20f, 0.10f, 0.06f, 13146682, -1);
        for (int s = -1; s <= 1; s += 2) {
            context.boxTilted(0.27f * s, headY + 0.26f, headZ - 0.06f, 0.05f, 0.30f, 0.20f, -0.30f, s * 0.35f, 16448250, 0f);
            context.boxTilted(0.31f * s, headY + 0.36f, headZ - 0.20f, 0.05f, 0.24f, 0.16f, -0.50f, s * 0.45f, 15263980, 0f);
            context.box(0.12f * s, headY - 0.10f, headZ + 0.21f, 0.12f, 0.05f, 0.06f, 15909970, 0f);
        }
        context.box(0f, headY + 0.15f, headZ, 0.50f, 0.05f, 0.50f, 9081502, 0f);
        context.box(0f, headY - 0.24f, headZ + 0.15f, 0.34f, 0.24f, 0.12f, 15909970, 0f);
        context.box(0f, headY - 0.42f, headZ + 0.17f, 0.12f, 0.18f, 0.10f, 15909970, 0f);

        // -------- SHIELD: in front when raised, on the back otherwise
        float shieldZ = raised ? 0.93f + raise * 0.45f : -0.48f;
        // Example: raise 0.5 puts the board at z 0.93 + 0.225 = 1.155 and height 0.05; on the back
        // it sits at z −0.48 and height 0.25.
        float shieldY = raised ? 0.05f : 0.25f;
        // Two crossed rectangles and a square turned a quarter of π overlap to give a rounded
        // outline.
        context.box(0f, shieldY, shieldZ, 1.92f, 1.32f, 0.12f, 10105896, 0f);
        context.box(0f, shieldY, shieldZ, 1.32f, 1.92f, 0.12f, 10105896, 0f);
        context.boxTilted(0f, shieldY, shieldZ, 1.62f, 1.62f, 0.12f, 0f, 0.7853982f, 10105896, 0f);
        // The sign flips with the side, so the cross, boss and rivets always stand out from the
        // face away from the body; the boss sits 1.6 times and the cap 2.2 times that offset out.
        float face = raised ? 0.07f : -0.07f;                 // outward side of the board
        context.box(0f, shieldY, shieldZ + face, 1.84f, 0.24f, 0.04f, 14734000, 0f);
        context.box(0f, shieldY, shieldZ + face, 0.24f, 1.84f, 0.04f, 14734000, 0f);
        context.box(0f, shieldY, shieldZ + face * 1.6f, 0.38f, 0.38f, 0.12f, 9081502, 0f);   // boss
        context.box(0f, shieldY, shieldZ + face * 2.2f, 0.20f, 0.20f, 0.08f, 13159636, 0f);
        // Twelve rivets 30 degrees apart on a 0.84 radius, in the board's plane.
        for (int i = 0; i < 12; i++) {                       // rivets around the rim
            float a = i * TWO_PI / 12f;
            float rx = (float) Math.cos(a) * 0.84f;
            float ry = (float) Math.sin(a) * 0.84f;
            context.box(rx, shieldY + ry, shieldZ + face, 0.10f, 0.10f, 0.06f, 9081502, 0f);
        }

        // -------- ARMS: the left hand holds the raised shield, the right the rod
        for (int s = 0; s < 2; s++) {
            float sgn = s == 0 ? -1f : 1f;
            float swing = limbSway(e, st, s);
            // The left hand goes 0.20 behind the board's centre plane, so it follows the board
            // forward as raise grows.
            if (s == 0 && raised) {
                effects.transformPoint(-0.15f, 0f, shieldZ - 0.20f, target);
            } else if (s == 1 && raised) {
                // As raise goes from 0 to 1 the right hand drops from 0.75 to 0.20 and moves
                // forward from 0.20 to 0.90.
                effects.transformPoint(0.58f, lerp(0.75f, 0.20f, raise), lerp(0.20f, 0.90f, raise), target);
            } else {
                effects.transformPoint(0.52f * sgn, -0.30f + Math.abs(swing) * 0.15f, 0.25f + swing, target);
            }
            // Checked after the raised poses; a flung body can still report raised during a dash,
            // and this overrides the arms in that case.
            if (st.ragdoll) {
                effects.transformPoint(0.90f * sgn, 0.60f, (float) Math.sin(t * 11f + s) * 0.40f, target);
            }
            addSegmentPair(0.55f * sgn, 0.55f, 0.00f, 0.38f, 0.38f, 0.40f * sgn, -0.30f, -1f, 0.22f, 0.19f, 9739948, 15775888);

            addLineAt(right, 0.17f, 0.17f, 0.17f, e.yaw, 15775888, 0f);

            if (s == 1) {                              // right arm → the rod
                drawRodTip(e);
            }
        }
    }
}
