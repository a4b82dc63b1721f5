/*
 * Draws each enemy kind as an animated model built from boxes, beams and glows. render picks a
 * per-kind builder from enemy.kind. Each builder reads the enemy's state code and state timer and
 * the RenderState locomotion data, turns them into poses with the easing helpers, and emits
 * primitives through the RenderContext and its EffectRenderer. The position vectors are the same
 * objects the context holds, so limb code depends on call order: handPos is written before
 * addFixedPart, and shoulderPos and headPos are read after it. Three scratch vectors are reused
 * across helpers and are overwritten freely.
 */
package org.example.hud;

import org.example.audio.Effects;
import org.example.render.EffectRenderer;
import org.example.render.RenderContext;
import org.joml.Vector3f;

/**
 * Builds unit models (runner / huskarl / valkyrie / volva / worm / banner)
 * from {@link EffectRenderer} primitive calls.
 */
final class UnitModelBuilder {
    /**
     * Receives the box, rotatedBox, emissiveBox, bone and vector calls; mesh below is the renderer
     * taken from it.
     */
    private final RenderContext context;
    private final EffectRenderer mesh;
    /**
     * These vectors are references to the context's own vectors, not copies, so a write by either
     * side is seen by the other; each limb helper relies on that.
     */
    private final Vector3f torsoPos;
    private final Vector3f handPos;
    private final Vector3f shoulderPos;
    private final Vector3f headPos;
    private final Vector3f weaponPos;
    private final Vector3f offsetA;
    private final Vector3f offsetB;

    // preallocated temporaries for the per-frame builder math
    private final Vector3f scratchA = new Vector3f();
    /**
     * addLimb overwrites scratchA and scratchC, and aimDirection writes its argument. A caller may
     * keep a value in scratchB across addLimb, as addWeaponGlow does, but not in scratchA or
     * scratchC.
     */
    private final Vector3f scratchB = new Vector3f();
    private final Vector3f scratchC = new Vector3f();

    /**
     * Caches the context's mesh and shared vectors once. Any later reassignment of those fields in
     * the context would not reach this builder.
     */
    UnitModelBuilder(RenderContext context) {
        this.context = context;
        this.mesh = context.mesh;
        this.torsoPos = context.torsoPos;
        this.handPos = context.handPos;
        this.shoulderPos = context.shoulderPos;
        this.headPos = context.headPos;
        this.weaponPos = context.weaponPos;
        this.offsetA = context.offsetA;
        this.offsetB = context.offsetB;
    }

    // model constants/colors
    private static final float TWO_PI = (float) (Math.PI * 2);
    /**
     * Each constant is named after its own hex value, except COLOR_F0E6CC2, which holds the same
     * value as COLOR_F0E6CC. Some call sites pass plain decimal ints instead.
     */
    private static final int COLOR_46586A = 0x46586A, COLOR_34424F = 0x34424F, COLOR_3EF0E0 = 0x3EF0E0,
            COLOR_F0E6CC2 = 0xF0E6CC, COLOR_6A5A48 = 0x6A5A48, COLOR_4E4234 = 0x4E4234, COLOR_1E1A1C = 0x1E1A1C,
            COLOR_22262C = 0x22262C,
            COLOR_8E98A6 = 0x8E98A6, COLOR_6E7684 = 0x6E7684, COLOR_7A2E24 = 0x7A2E24, COLOR_5A2019 = 0x5A2019,
            COLOR_E8A882 = 0xE8A882,
            COLOR_5A3A24 = 0x5A3A24, COLOR_B8BEC8 = 0xB8BEC8, COLOR_6A4428 = 0x6A4428, COLOR_E0B04A = 0xE0B04A,
            COLOR_D8A040 = 0xD8A040,
            COLOR_2E4A78 = 0x2E4A78, COLOR_9AA0AA = 0x9AA0AA, COLOR_E4E8EE = 0xE4E8EE;
    private static final int COLOR_D8DCE8 = 0xD8DCE8, COLOR_A8B0C4 = 0xA8B0C4, COLOR_B49CFF = 0xB49CFF,
            COLOR_8A74D8 = 0x8A74D8, COLOR_E8E4F4 = 0xE8E4F4,
            COLOR_F4F0FF = 0xF4F0FF, COLOR_CFC4F4 = 0xCFC4F4, COLOR_D8B0FF = 0xD8B0FF, COLOR_F0E8D0 = 0xF0E8D0,
            COLOR_E8C060 = 0xE8C060,
            COLOR_3E3060 = 0x3E3060, COLOR_2C2248 = 0x2C2248, COLOR_D8C8B8 = 0xD8C8B8, COLOR_B8B4AC = 0xB8B4AC,
            COLOR_F0E6CC = 0xF0E6CC,
            COLOR_D8C8A0 = 0xD8C8A0, COLOR_B080FF = 0xB080FF, COLOR_E8D8FF = 0xE8D8FF, COLOR_7AFF9A = 0x7AFF9A,
            COLOR_5A5A62 = 0x5A5A62,
            COLOR_A87A4A = 0xA87A4A, COLOR_7A5634 = 0x7A5634, COLOR_D8B48A = 0xD8B48A, COLOR_6A1E1A = 0x6A1E1A,
            COLOR_FFF4D8 = 0xFFF4D8,
            COLOR_8A6A48 = 0x8A6A48, COLOR_8A9AAE = 0x8A9AAE, COLOR_6A788C = 0x6A788C, COLOR_C8B89A = 0xC8B89A,
            COLOR_9A8A6E = 0x9A8A6E,
            COLOR_C8963C = 0xC8963C, COLOR_9A6E2C = 0x9A6E2C, COLOR_B03028 = 0xB03028, COLOR_842018 = 0x842018,
            COLOR_F0C858 = 0xF0C858,
            COLOR_5A4030 = 0x5A4030, COLOR_D8D4CC = 0xD8D4CC, COLOR_FFD060 = 0xFFD060;

    /**
     * Builds the appropriate animated mesh for an enemy kind.
     */
    void render(Enemy enemy, RenderState loco) {
        // Kinds with no case fall into the empty default and draw nothing.
        switch (enemy.kind) {
            case RUNNER -> buildRunner(enemy, loco);
            case HUSKARL -> buildHuskarl(enemy, loco);
            case VALKYRIE -> buildValkyrie(enemy, loco);
            case VOLVA -> buildVolva(enemy, loco);
            case WORM -> buildWorm(enemy, loco);
            case BANNER -> buildBanner(enemy, loco);
            default -> {
            }
        }
    }

    // easing helpers
    private static float smoothstep(float x) {
        // Clamping first holds the result in [0, 1] for any input. Example: x = 0.25 gives 0.0625
        // * 2.5 = 0.156; x = 0.5 gives exactly 0.5.
        float clamp = Math.clamp(x, 0f, 1f);
        return clamp * clamp * (3f - 2f * clamp);
    }

    /**
     * Triangle pulse: it rises linearly from 0 to 1 over [0, start], falls back to 0 over [start,
     * start + width], and is 0 outside that span. Example: ramp(0.2, 0.08, 0.22) = 1 - 0.12 / 0.22
     * ≈ 0.45.
     */
    private static float ramp(float x, float start, float width) {
        if (x < 0f || x > start + width) return 0f;
        return x < start ? x / start : 1f - (x - start) / width;
    }

    /**
     * Not clamped, so t outside [0, 1] extrapolates past a and b.
     */
    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    // ---------- builder helpers ----------

    private void addPartAt(Vector3f pos, float sizeX, float sizeY, float sizeZ, float rot, int colorIndex, float minAlpha) {
        // Multiplies the colour channels by the mesh tint. The alpha is the tint alpha raised to
        // at least minAlpha, so accent parts stay visible while the model is faded.
        mesh.addBox(pos.x, pos.y, pos.z, sizeX, sizeY, sizeZ, rot,
                Game.red(colorIndex) * mesh.tintR, Game.green(colorIndex) * mesh.tintG, Game.blue(colorIndex) * mesh.tintB,
                Math.max(mesh.tintA, minAlpha), -1);
    }

    private void addArmPart(Enemy enemy, RenderState loco, int side, Vector3f pos, float sizeX, float sizeY, float sizeZ, int colorIndex) {
        // Follows the leg on the same side while walking. Airborne, ragdoll, gaitless or halted
        // states fall back to the body yaw, because no leg yaw is meaningful then.
        float rot = (loco.airborne || loco.ragdoll || loco.gait == null || loco.gait.halted) ? enemy.yaw : loco.gait.legs[side].yaw;
        // The box is lowered by 30% of its height, so it hangs below the solved joint instead of
        // being centred on it.
        mesh.addBox(pos.x, pos.y - sizeY * 0.3f, pos.z, sizeX, sizeY, sizeZ, rot,
                Game.red(colorIndex) * mesh.tintR, Game.green(colorIndex) * mesh.tintG, Game.blue(colorIndex) * mesh.tintB,
                mesh.tintA, -1);
    }

    /**
     * For each side, the order is fixed: place torsoPos at the spread offset, solve the leg, set
     * the bend vector and segment lengths, and only then draw the two bones and the end part at
     * headPos. The side sign is -1 for side 0 and +1 for side 1.
     */
    private void addArms(Enemy enemy, RenderState loco, float sx, float sy, int colorA, int colorB, float rx, float ry, float rz, int colorC, float lenA, float lenB) {
        // Per-kind proportions are looked up once and used for both sides.
        RenderState.Proportions arm = RenderState.proportions(enemy.kind);
        float halfHeight = -enemy.kind.halfHeight;
        for (int side = 0; side < 2; side++) {
            float sign = side == 0 ? -1 : 1;
            mesh.toWorld(arm.spreadX() * sign, arm.spreadY(), 0f, torsoPos);
            context.solveLeg(loco, side, arm.armX() * sign, halfHeight, arm.armY(), lenA, lenB);
            context.setVector(0.15f * sign, 0, 1, weaponPos);
            context.setBend(arm.upperLength(), arm.lowerLength());
            context.drawBone(torsoPos, shoulderPos, sx, colorA);
            context.drawBone(shoulderPos, headPos, sy, colorB);
            addArmPart(enemy, loco, side, headPos, rx, ry, rz, colorC);
        }
    }

    /**
     * Places one arm. torsoPos gets the shoulder anchor, weaponPos the bend hint, and setBend the
     * two segment lengths. Callers write handPos just before the call and read shoulderPos and
     * headPos right after it.
     */
    private void addFixedPart(float px, float py, float pz, float sx, float sy, float rx, float ry, float rz, float ax, float ay, int colorA, int colorB) {
        mesh.toWorld(px, py, pz, torsoPos);
        context.setVector(rx, ry, rz, weaponPos);
        context.setBend(sx, sy);
        context.drawBone(torsoPos, shoulderPos, ax, colorA);
        context.drawBone(shoulderPos, headPos, ay, colorB);
    }

    private float armSwing(Enemy enemy, RenderState loco, int side) {
        // Each arm takes the negated stride of the opposite side's leg (1 - side), scaled by 0.7,
        // so arms swing against the legs. The result is 0 in ragdoll, because the hands are placed
        // separately then.
        return loco.ragdoll ? 0f : -context.stride(enemy, loco, 1 - side, 0f) * 0.7f;
    }

    // direction from the shoulder to the head, written into dir
    private Vector3f aimDirection(Vector3f dir) {
        // Writes into dir; it returns the same vector, so callers can chain on it.
        dir.set(headPos).sub(shoulderPos);
        // Below a squared length of 1e-6 (a length under 0.001) the direction falls back to +Z, so
        // normalize is never asked to divide by a near-zero length.
        if (dir.lengthSquared() < 1.0e-6f) return context.setVector(0f, 0f, 1f, dir);
        return dir.normalize();
    }

    private void addLimb(Vector3f start, Vector3f axis, float lenBack, float lenFront, float radius, int colorIndex, int colorIndex2) {
        // The beam runs from start - lenBack * axis to start + lenFront * axis, so axis should be
        // unit length for the lengths to be true. colorIndex2 sets the tint colour and colorIndex
        // is passed through as the beam's last argument.
        scratchA.set(start).fma(-lenBack, axis);
        scratchC.set(start).fma(lenFront, axis);
        mesh.addBeam(scratchA.x, scratchA.y, scratchA.z, scratchC.x, scratchC.y, scratchC.z, radius,
                Game.red(colorIndex2) * mesh.tintR, Game.green(colorIndex2) * mesh.tintG, Game.blue(colorIndex2) * mesh.tintB,
                mesh.tintA, colorIndex);
    }

    // ---------- per-kind model builders ----------

    private void buildRunner(Enemy enemy, RenderState loco) {
        // The flags come from state codes 30 to 33. Only the arm block below gives them a priority
        // order.
        float phase = loco.time;
        float timer = enemy.stateTime;
        int shout = enemy.state == 31 ? 1 : 0;
        int raise = enemy.state == 32 ? 1 : 0;
        int step = enemy.state == 30 ? 1 : 0;
        int lunge = enemy.state == 33 ? 1 : 0;
        // f scales the alpha floor and the eye height of the glowing accents. In state 31 it
        // flickers between 0.2 and 1.0, in state 32 it is 1, and otherwise it is 0.35.
        float f = shout != 0 ? 0.6f + 0.4f * (float) Math.sin(phase * 40f) : (raise != 0 ? 1f : 0.35f);
        addArms(enemy, loco, 0.18f, 0.15f, COLOR_46586A, COLOR_34424F, 0.18f, 0.10f, 0.34f, COLOR_34424F, 0.05f, 0.42f);
        // In state 31 the body drops by up to 0.14 over the first 0.15 s. Example: timer 0.075
        // gives smoothstep(0.5) = 0.5, so the bob is -0.07.
        float bob = shout != 0 ? -0.14f * smoothstep(timer / 0.15f) : 0;
        context.box(0, -0.18f + bob, -0.02f, 0.46f, 0.26f, 0.34f, COLOR_6A5A48, 0);
        context.rotatedBox(0, -0.02f + bob, 0.06f, 0.36f, 0.30f, 0.30f, 0.35f, 0, COLOR_46586A, 0);
        context.rotatedBox(0, 0.24f + bob, 0.20f, 0.56f, 0.42f, 0.42f, 0.5f, 0, COLOR_46586A, 0);
        // Four spine boxes, each 0.13 lower and 0.1 further back than the last.
        for (int i = 0; i < 4; i++)
            context.box(0, 0.46f - (i) * 0.13f + bob, 0.02f - (i) * 0.1f, 0.10f, 0.10f, 0.12f, COLOR_F0E6CC2, 0);
        for (int s = -1; s <= 1; s += 2) {
            context.rotatedBox(0.20f * s, 0.26f + bob, 0.42f, 0.04f, 0.26f, 0.02f, 0.5f, 0.3f * s, COLOR_3EF0E0, 0.9f * f);
            context.rotatedBox(0.12f * s, 0.12f + bob, 0.36f, 0.14f, 0.04f, 0.02f, 0.5f, 0, COLOR_3EF0E0, 0.9f * f);
        }
        // The clamp caps the velocity share at 0.5. Example: velocity 10 gives 0.4, plus a ±0.05
        // wobble. The front flap tilts by -legSwing and the back flap by 0.7 * legSwing.
        float legSwing = Math.clamp(loco.velocity * 0.04f, 0, 0.5f) + (float) Math.sin(phase * 9f) * 0.05f;
        context.rotatedBox(0, -0.38f + bob, 0.16f, 0.28f, 0.30f, 0.04f, -legSwing, 0, COLOR_4E4234, 0);
        context.rotatedBox(0, -0.38f + bob, -0.18f, 0.30f, 0.28f, 0.04f, legSwing * 0.7f, 0, COLOR_4E4234, 0);
        context.box(0, -0.08f + bob, 0.02f, 0.48f, 0.06f, 0.36f, 9073752, 0);
        context.box(0.18f, -0.14f + bob, 0.18f, 0.06f, 0.14f, 0.05f, COLOR_F0E6CC2, 0);
        // The head sits 0.06 lower during state 31, on top of the shared bob.
        float headY = 0.4f + bob - (shout != 0 ? 0.06f : 0);
        float headZ = 0.5f;
        context.box(0, headY, headZ, 0.30f, 0.28f, 0.30f, COLOR_34424F, 0);
        context.box(0, headY - 0.01f, headZ + 0.14f, 0.28f, 0.26f, 0.06f, COLOR_F0E6CC2, 0);
        context.box(0, headY - 0.11f, headZ + 0.16f, 0.16f, 0.08f, 0.05f, COLOR_F0E6CC2, 0);
        for (int s = -1; s <= 1; s += 2) {
            context.emissiveBox(0.07f * s, headY + 0.03f, headZ + 0.18f, 0.08f, 0.03f + 0.02f * f, 0.02f, COLOR_3EF0E0);
            context.rotatedBox(0.11f * s, headY + 0.17f, headZ + 0.10f, 0.05f, 0.14f, 0.05f, -0.4f, 0.3f * s, COLOR_F0E6CC2, 0);
        }
        context.emissiveBox(0, headY + 0.10f, headZ + 0.175f, 0.03f, 0.08f, 0.02f, COLOR_3EF0E0);
        // Three back-of-head boxes step down and back, each 0.04 narrower than the last.
        for (int i = 0; i < 3; i++)
            context.box(0, headY + 0.14f - i * 0.03f, headZ - 0.12f - i * 0.10f, 0.24f - i * 0.04f, 0.1f, 0.14f, COLOR_22262C, 0);
        for (int side = 0; side < 2; side++) {
            float sign = side == 0 ? -1f : 1f;
            float swing = armSwing(enemy, loco, side);
            float ax = 0.36f * sign;
            // By default the hand rises with the size of the swing and moves forward and back with
            // its sign.
            float ay = -0.55f + Math.abs(swing) * 0.2f;
            float az = 0.45f + swing * 1.2f;
            // The first matching state wins. The state 33 lunge moves only side 1; side 0 keeps
            // the default swing.
            if (shout != 0) {
                ax = 0.32f * sign;
                ay = -0.7f;
                az = 0.52f;
            } else if (raise != 0) {
                ax = 0.42f * sign;
                ay = 0.32f;
                az = 0.9f;
            } else if (step != 0) {
                ax = 0.3f * sign;
                ay = 0.7f + (float) Math.sin(phase * 12f + side * 3.1f) * 0.25f;
                az = 0.45f;
            } else if (lunge != 0 && side == 1) {
                // The lunge peaks at 0.08 s and is back to the rest pose by 0.30 s. Example: timer
                // 0.19 gives ramp = 1 - 0.11 / 0.22 = 0.5, so the hand sits halfway between (0.4,
                // 0.3, 0.3) and (0.1, -0.1, 0.95).
                float a2 = ramp(timer, 0.08f, 0.22f);
                ax = lerp(0.4f, 0.1f, a2);
                ay = lerp(0.3f, -0.1f, a2);
                az = lerp(0.3f, 0.95f, a2);
            }
            // Ragdoll overrides every state pose with a loose flailing position.
            if (loco.ragdoll) {
                ax = 0.8f * sign;
                ay = 0.3f;
                az = (float) Math.sin(phase * 13f + side) * 0.5f;
            }
            // The hand target is written before addFixedPart, which reads the shared vectors.
            mesh.toWorld(ax, ay + bob, az, handPos);
            addFixedPart(0.30f * sign, 0.30f + bob, 0.32f, 0.38f, 0.4f, 0.4f * sign, 0.2f, -1f, 0.15f, 0.13f, COLOR_46586A, COLOR_34424F);
            // scratchB is used here before aimDirection overwrites it a few lines down, so these
            // two steps must stay in this order.
            scratchB.set(shoulderPos).lerp(headPos, 0.55f);
            addPartAt(scratchB, 0.17f, 0.06f, 0.17f, enemy.yaw, COLOR_3EF0E0, 0.8f * f);
            addPartAt(headPos, 0.16f, 0.12f, 0.18f, enemy.yaw, COLOR_34424F, 0);
            // three short spikes extending past the end of the limb
            aimDirection(scratchB);
            // For t = -1, 0, 1, each spike is offset by t * 0.05 along x. It starts 0.16 past
            // headPos along the aim and is 0.14 long.
            for (int t = -1; t <= 1; t++) {
                context.setVector(t * 0.05f, 0, 0, offsetA);
                scratchC.set(headPos).add(offsetA).fma(0.16f, scratchB);
                scratchA.set(scratchC).fma(0.14f, scratchB);
                mesh.addBeam(scratchC.x, scratchC.y, scratchC.z, scratchA.x, scratchA.y, scratchA.z, 0.035f, Game.red(COLOR_1E1A1C) * mesh.tintR, Game.green(COLOR_1E1A1C) * mesh.tintG, Game.blue(COLOR_1E1A1C) * mesh.tintB, mesh.tintA, -1);
            }
        }
    }

    private void buildHuskarl(Enemy enemy, RenderState loco) {
        float phase = loco.time;
        float timer = enemy.stateTime;
        // The attack flag comes from FoeAi. States 36, 37 and 38 pick the sword-hand poses below.
        boolean attacking = FoeAi.isHuskarlAttacking(enemy);
        boolean z = enemy.state == 36;
        boolean z1 = enemy.state == 37;
        int i = enemy.state == 38 ? 1 : 0;
        addArms(enemy, loco, 0.26f, 0.22f, COLOR_5A2019, COLOR_6A4428, 0.26f, 0.13f, 0.38f, 4861984, 0.07f, 0.34f);
        context.box(0, 0.18f, 0, 0.84f, 0.92f, 0.56f, COLOR_8E98A6, 0);
        context.box(0, -0.34f, 0, 0.90f, 0.26f, 0.60f, COLOR_6E7684, 0);
        context.box(0, -0.48f, 0.02f, 0.86f, 0.12f, 0.56f, COLOR_7A2E24, 0);
        context.box(0, -0.14f, 0, 0.90f, 0.12f, 0.62f, COLOR_6A4428, 0);
        context.box(0, -0.14f, 0.31f, 0.16f, 0.12f, 0.04f, COLOR_E0B04A, 0.25f);
        for (int i2 = 0; i2 < 3; i2++)
            context.box(0, 0.42f - i2 * 0.2f, 0.285f, 0.72f, 0.03f, 0.02f, COLOR_6E7684, 0);
        for (int s = -1; s <= 1; s += 2) {
            context.box(0.50f * s, 0.56f, 0, 0.30f, 0.20f, 0.46f, COLOR_6A4428, 0);
            context.box(0.50f * s, 0.49f, 0, 0.32f, 0.05f, 0.48f, COLOR_E0B04A, 0.10f);
        }
        // Cape lift: velocity * 0.05 capped at 0.4, plus a small breathing sway. A larger f tilts
        // the cape and moves it up and back.
        float f = Math.clamp(loco.velocity * 0.05f, 0, 0.4f) + (float) Math.sin(phase * 2.4f) * 0.03f;
        context.rotatedBox(0, 0.08f - f * 0.1f, -0.33f - f * 0.35f, 0.76f, 1, 0.05f, -f, 0, COLOR_7A2E24, 0);
        // f1 and f2 are the head's height and depth; the helmet, face and beard are placed
        // relative to them.
        float f1 = 0.96f;
        float f2 = 0.06f;
        context.box(0, f1, f2, 0.38f, 0.38f, 0.38f, COLOR_E8A882, 0);
        context.box(0, f1 + 0.16f, f2, 0.44f, 0.18f, 0.44f, COLOR_B8BEC8, 0);
        context.box(0, f1 + 0.28f, f2, 0.30f, 0.12f, 0.30f, COLOR_B8BEC8, 0);
        context.box(0, f1 + 0.37f, f2, 0.14f, 0.10f, 0.14f, COLOR_B8BEC8, 0);
        context.box(0, f1 + 0.08f, f2, 0.46f, 0.05f, 0.46f, COLOR_E0B04A, 0.15f);
        context.box(0, f1 + 0.02f, f2 + 0.21f, 0.06f, 0.24f, 0.04f, COLOR_B8BEC8, 0);
        context.box(0, f1 - 0.14f, f2 - 0.06f, 0.46f, 0.20f, 0.36f, COLOR_6E7684, 0);
        for (int s = -1; s <= 1; s += 2) {
            context.box(0.09f * s, f1 + 0.01f, f2 + 0.19f, 0.08f, 0.05f, 0.02f, 16447214, 0);
            context.box(0.08f * s, f1 + 0.005f, f2 + 0.20f, 0.04f, 0.04f, 0.02f, 2760728, 0);
            context.rotatedBox(0.10f * s, f1 + 0.07f, f2 + 0.20f, 0.12f, 0.035f, 0.03f, 0, 0.25f * s, COLOR_5A3A24, 0);
        }
        context.box(0, f1 - 0.20f, f2 + 0.16f, 0.30f, 0.22f, 0.12f, COLOR_5A3A24, 0);
        context.box(0, f1 - 0.38f, f2 + 0.18f, 0.10f, 0.18f, 0.08f, COLOR_5A3A24, 0);
        context.box(0, f1 - 0.46f, f2 + 0.18f, 0.12f, 0.04f, 0.10f, COLOR_E0B04A, 0.20f);
        // shield: in front while attacking, at the side otherwise
        float f3 = attacking ? 0 : -0.62f;
        float f4 = attacking ? 0.20f : -0.10f;
        float f5 = attacking ? 0.62f : 0.25f;
        addShield(enemy, f3, f4, f5, attacking ? 0 : 0.35f, attacking);
        for (int side = 0; side < 2; side++) {
            float sign = side == 0 ? -1f : 1f;
            float swing = armSwing(enemy, loco, side);
            if (side == 0) {
                // The shield hand goes 0.16 behind the shield face (f5 - 0.16), so it stays hidden
                // behind the shield.
                if (attacking) mesh.toWorld(-0.12f, 0.12f, f5 - 0.16f, handPos);
                else mesh.toWorld(-0.56f, 0.02f, 0.14f, handPos);
            } else {
                if (z) {
                    // State 36 raises the hand overhead over 0.35 s, ending slightly behind the
                    // head at y 1.25.
                    float a2 = smoothstep(timer / 0.35f);
                    mesh.toWorld(lerp(0.5f, 0.4f, a2), lerp(0.2f, 1.25f, a2), lerp(0.25f, -0.15f, a2), handPos);
                } else if (z1) {
                    // State 37 is a three-stroke combo, 0.3 s per stroke: f7 counts strokes and f8
                    // is the fraction through the current one. min is capped at 2, so after 0.9 s
                    // the last stroke holds. Each stroke's ease reaches 1 at f8 = 0.625, about
                    // 0.19 s in. Example: timer 0.45 gives f7 = 1.5, stroke 1, ease
                    // smoothstep(0.8) ≈ 0.90.
                    float f7 = timer / 0.9f * 3f;
                    float f8 = f7 - (float) Math.floor(f7);
                    int min = Math.min(2, (int) f7);
                    float a2 = smoothstep(f8 * 1.6f);
                    if (min == 0)
                        mesh.toWorld(lerp(0.7f, -0.4f, a2), 0.55f, lerp(0.3f, 0.75f, a2), handPos);
                    else if (min == 1)
                        mesh.toWorld(lerp(-0.4f, 0.7f, a2), 0.45f, lerp(0.75f, 0.35f, a2), handPos);
                    else
                        mesh.toWorld(0.25f, lerp(1.2f, -0.05f, a2), lerp(0.2f, 0.9f, a2), handPos);
                } else if (attacking) {
                    // lerp with t of exactly 0 or 1 snaps the hand between heights 0.35 and 0.15
                    // with no blend.
                    mesh.toWorld(0.46f, lerp(0.35f, 0.15f, i != 0 ? 1 : 0), 0.3f, handPos);
                } else {
                    // sign is +1 here, since this branch only runs for side 1.
                    mesh.toWorld(0.50f * sign, -0.28f + Math.abs(swing) * 0.15f, 0.25f + swing, handPos);
                }
            }
            // Ragdoll replaces whichever hand pose was chosen above.
            if (loco.ragdoll) mesh.toWorld(0.9f * sign, 0.6f, (float) Math.sin(phase * 11f + side) * 0.4f, handPos);
            addFixedPart(0.52f * sign, 0.55f, 0, 0.38f, 0.38f, 0.4f * sign, -0.3f, -1, 0.2f, 0.18f, COLOR_8E98A6, COLOR_E8A882);
            addPartAt(headPos, 0.17f, 0.17f, 0.17f, enemy.yaw, COLOR_6A4428, 0);
            // Only the right hand gets the sword. It is drawn after addFixedPart, so headPos holds
            // this arm's end.
            if (side == 1) addWeaponGlow(enemy, z, z1);
        }
    }

    private void addShield(Enemy enemy, float x, float y, float z, float rot, boolean flag) {
        // Three overlapping boxes approximate a round board of this radius: one wide, one tall,
        // and one turned by pi/4.
        float radius = 0.56f;
        context.rotatedBox(x, y, z, radius * 2, radius * 1.36f, 0.09f, rot, 0, COLOR_2E4A78, 0);
        context.rotatedBox(x, y, z, radius * 1.36f, radius * 2, 0.09f, rot, 0, COLOR_2E4A78, 0);
        context.rotatedBox(x, y, z, radius * 1.7f, radius * 1.7f, 0.09f, rot, 0.7853982f, COLOR_2E4A78, 0);
        float rim = 0.06f;
        context.rotatedBox(x, y, z + rim, radius * 1.9f, 0.2f, 0.03f, rot, 0.5f, COLOR_D8A040, 0);
        context.rotatedBox(x, y, z + rim, radius * 1.9f, 0.2f, 0.03f, rot, -0.5f, COLOR_D8A040, 0);
        // Twelve rivets, 30 degrees apart, on a circle at 94% of the radius.
        for (int i = 0; i < 12; i++) {
            float angle = i * TWO_PI / 12;
            context.rotatedBox(x + (float) Math.cos(angle) * radius * 0.94f, y + (float) Math.sin(angle) * radius * 0.94f, z + rim * 0.6f, 0.09f, 0.09f, 0.05f, rot, 0, COLOR_9AA0AA, 0);
        }
        context.rotatedBox(x, y, z + rim * 1.5f, 0.24f, 0.24f, 0.10f, rot, 0, 13159636, 0.05f);
    }

    private void addWeaponGlow(Enemy enemy, boolean z, boolean z1) {
        // scratchB starts as the forearm direction and is then overridden or blended, depending on
        // state.
        aimDirection(scratchB);
        if (!z && !z1) {
            // idle: blade angled up and to the side
            context.setVector(0.15f, 1, 0.25f, scratchB).normalize();
        } else {
            context.setVector(0, 0, 1, offsetA);
            // State 36 blends the forearm direction 10% toward +Z and state 37 blends it 35%, so
            // the blade points more forward during the combo.
            scratchB.lerp(offsetA, z ? 0.10f : 0.35f).normalize();
        }
        // scratchB survives this call, because addLimb only uses scratchA and scratchC.
        addLimb(headPos, scratchB, 0.12f, 0.08f, 0.07f, -1, COLOR_6A4428);
        scratchC.set(headPos).fma(0.10f, scratchB);
        addPartAt(scratchC, 0.30f, 0.06f, 0.06f, enemy.yaw, COLOR_E0B04A, 0.15f);
        scratchA.set(headPos).fma(-0.14f, scratchB);
        addPartAt(scratchA, 0.08f, 0.08f, 0.08f, enemy.yaw, COLOR_E0B04A, 0.15f);
        // The blade beam spans 0.12 to 1.05 along the aim from the hand. During state 37 its alpha
        // floor is 0.3.
        Vector3f start = new Vector3f(headPos).fma(0.12f, scratchB), end = new Vector3f(headPos).fma(1.05f, scratchB);
        mesh.addBeam(start.x, start.y, start.z, end.x, end.y, end.z, 0.09f,
                Game.red(COLOR_E4E8EE) * mesh.tintR, Game.green(COLOR_E4E8EE) * mesh.tintG, Game.blue(COLOR_E4E8EE) * mesh.tintB,
                Math.max(mesh.tintA, z1 ? 0.3f : 0), 31);
        // In state 36 a glow pulses at the blade tip, with a radius of 0.10 ± 0.06.
        if (z && !mesh.suppressesEffects())
            mesh.addGlow(end.x, end.y, end.z, 0.10f + 0.06f * (float) Math.sin(mesh.game.time * 30f), mesh.game.time * 6f, 16776160);
        if (z1 && !mesh.suppressesEffects()) {
            // In state 37, three small boxes trail behind the tip at 0.2, 0.4 and 0.6 along the
            // blade.
            for (int i = 1; i <= 3; i++) {
                scratchC.set(end).fma(-0.2f * i, scratchB);
                mesh.game.shapes.box(scratchC.x, scratchC.y, scratchC.z, 0.05f, 0.05f, 0.05f, 0f, 1f, 1f, 0.95f, 0.5f);
            }
        }
    }

    private void buildValkyrie(Enemy enemy, RenderState loco) {
        float phase = loco.time;
        float timer = enemy.stateTime;
        // The flags come from state codes 40, 41 and 42. They drive the wing spread, tail trail
        // and spear pose.
        boolean z = enemy.state == 40;
        boolean z1 = enemy.state == 41;
        boolean z2 = enemy.state == 42;
        context.box(0, 0.22f, 0, 0.52f, 0.5f, 0.36f, COLOR_D8DCE8, 0);
        context.box(0, 0.30f, 0.19f, 0.36f, 0.26f, 0.04f, COLOR_A8B0C4, 0);
        context.box(0, 0, 0, 0.44f, 0.12f, 0.32f, COLOR_E8C060, 0.15f);
        // f is the speed share, capped at 0.6, plus 0.4 in state 41. Each of the four tail
        // segments trails back by f * i * 0.25, and its sway amplitude grows with i.
        float f = Math.clamp(loco.speed * 0.03f, 0, 0.6f) + (z1 ? 0.4f : 0);
        for (int i = 0; i < 4; i++) {
            float f1 = (float) Math.sin(phase * 5f - i * 0.8f) * 0.06f * (i + 1);
            context.rotatedBox(f1, -0.2f - i * 0.26f, -f * i * 0.25f, 0.50f - i * 0.08f, 0.30f, 0.30f - i * 0.04f, -f * 0.6f, f1, i % 2 == 0 ? COLOR_B49CFF : COLOR_8A74D8, 0.1f * i);
        }
        float f1 = 0.62f;
        float f2 = 0.06f;
        context.box(0, f1, f2, 0.28f, 0.30f, 0.28f, COLOR_E8E4F4, 0);
        context.box(0, f1 + 0.14f, f2, 0.34f, 0.14f, 0.34f, COLOR_D8DCE8, 0);
        context.box(0, f1 + 0.03f, f2 + 0.15f, 0.05f, 0.18f, 0.03f, COLOR_D8DCE8, 0);
        for (int s = -1; s <= 1; s += 2) {
            context.emissiveBox(0.07f * s, f1 + 0.03f, f2 + 0.145f, 0.07f, 0.035f, 0.02f, COLOR_D8B0FF);
            context.rotatedBox(0.19f * s, f1 + 0.2f, f2 - 0.05f, 0.04f, 0.24f, 0.18f, -0.3f, s * 0.4f, COLOR_F4F0FF, 0);
            context.rotatedBox(0.23f * s, f1 + 0.3f, f2 - 0.16f, 0.04f, 0.20f, 0.14f, -0.5f, s * 0.55f, COLOR_CFC4F4, 0);
        }
        for (int i = 0; i < 4; i++)
            context.box(0, f1 - 0.1f - i * 0.16f, f2 - 0.18f - i * 0.04f, 0.10f, 0.16f, 0.10f, i == 3 ? COLOR_E8C060 : COLOR_F0E8D0, 0);
        // f3 is the wing flap phase in radians, taken from the gait cycle.
        float f3 = loco.cycle * TWO_PI;
        // f4 is the wing spread: 1 in state 40, 0 (folded) in state 41, 0.4 in state 42, and
        // otherwise a flap between 0.2 and 1.0.
        float f4 = z ? 1f : z1 ? 0 : z2 ? 0.4f : (0.6f + 0.4f * (float) Math.sin(f3));
        // f5 is the wing's elevation angle: -0.5 swept down in state 41, 0.35 in state 40, and
        // otherwise a flap between -0.1 and 0.7.
        float f5 = z1 ? -0.5f : z ? 0.35f : lerp(-0.1f, 0.7f, (float) (0.5 + 0.5 * Math.sin(f3)));
        for (int s = -1; s <= 1; s += 2) {
            float f6 = 0.2f * s;
            float f7 = 0.36f;
            float f8 = -0.16f;
            // b scales every wing length from 0.35 when folded to 1 when fully spread.
            float b = lerp(0.35f, 1.0f, f4), f9 = (float) Math.cos(f5), f10 = (float) Math.sin(f5);
            // The inner segment is centred halfway along its 0.84 * b length from the root (f6,
            // f7). Example: state 40 gives b = 1 and f5 = 0.35, so for s = 1 the centre is x ≈ 0.2
            // + 0.94 * 0.42 ≈ 0.59 and y ≈ 0.36 + 0.34 * 0.42 ≈ 0.50.
            context.rotatedBox(f6 + s * f9 * 0.42f * b, f7 + f10 * 0.42f * b, f8 - (1 - b) * 0.3f, 0.84f * b + 0.1f, 0.08f, 0.5f, 0, s * f5, COLOR_F4F0FF, 0);
            float f11 = f6 + s * f9 * 0.84f * b, f12 = f7 + f10 * 0.84f * b;
            // The outer segment starts at the inner tip (f11, f12) and bends down by a further 0.4
            // in state 41, or by 0.25 * (1 - f4) otherwise.
            float f13 = f5 - (z1 ? 0.4f : 0.25f * (1 - f4));
            float f14 = (float) Math.cos(f13), f15 = (float) Math.sin(f13);
            context.rotatedBox(f11 + s * f14 * 0.46f * b, f12 + f15 * 0.46f * b, f8 - 0.08f - (1 - b) * 0.4f, 0.92f * b + 0.1f, 0.07f, 0.44f, 0, s * f13, COLOR_CFC4F4, 0);
            float f16 = f11 + s * f14 * 0.9f * b, f17 = f12 + f15 * 0.9f * b;
            // Four feathers hang back from the outer tip, each 0.22 * b closer to the root,
            // alternating between two colours.
            for (int i = 0; i < 4; i++)
                context.rotatedBox(f16 - s * f14 * i * 0.22f * b, f17 - f15 * i * 0.22f * b, f8 - 0.36f - i * 0.05f, 0.14f, 0.05f, 0.60f - i * 0.08f, 0, s * f13, i % 2 == 0 ? COLOR_F4F0FF : COLOR_CFC4F4, 0);
        }
        for (int i = 0; i < 2; i++) {
            float sign = i == 0 ? -1f : 1f;
            if (i == 1) {
                // The right hand holds the spear, with one pose per state. The left hand lifts
                // forward only in state 40.
                if (z) mesh.toWorld(0.34f, 0.60f, -0.10f, handPos);
                else if (z1) mesh.toWorld(0.14f, 0.15f, 0.55f, handPos);
                else if (z2) mesh.toWorld(0.18f, -0.25f, 0.50f, handPos);
                else mesh.toWorld(0.36f, 0.05f, 0.25f, handPos);
            } else
                mesh.toWorld(-0.36f, z ? 0.35f : 0.02f, z ? 0.45f : 0.20f, handPos);
            if (loco.ragdoll) mesh.toWorld(0.7f * sign, 0.4f, (float) Math.sin(phase * 11f + i) * 0.4f, handPos);
            addFixedPart(0.30f * sign, 0.36f, 0, 0.26f, 0.26f, 0.3f * sign, -0.3f, -1, 0.12f, 0.11f, COLOR_D8DCE8, COLOR_E8E4F4);
            addPartAt(headPos, 0.11f, 0.11f, 0.11f, enemy.yaw, COLOR_A8B0C4, 0);
            // The spear is drawn from this arm's headPos, so it must come after addFixedPart.
            if (i == 1) addSpearTip(enemy, z, z1, z2);
        }
    }

    private void addSpearTip(Enemy enemy, boolean z, boolean z1, boolean z2) {
        // The spear points forward and tilts by state: up by 0.1 at rest, down by 0.2 in state 40,
        // and steeply down by 0.9 in states 41 and 42.
        context.setVector(0, !z1 && !z2 ? (z ? -0.2f : 0.1f) : -0.9f, 1, scratchB);
        scratchB.normalize();
        // The shaft reaches 0.7 behind and 0.8 ahead of the hand. The head below continues it from
        // 0.8 to 0.95.
        addLimb(headPos, scratchB, 0.7f, 0.8f, 0.06f, 34, 16777215);
        Vector3f tip = new Vector3f(headPos).fma(0.95f, scratchB);
        mesh.addBeam(headPos.x + scratchB.x * 0.8f, headPos.y + scratchB.y * 0.8f, headPos.z + scratchB.z * 0.8f, tip.x, tip.y, tip.z, 0.12f,
                Game.red(COLOR_E4E8EE) * mesh.tintR, Game.green(COLOR_E4E8EE) * mesh.tintG, Game.blue(COLOR_E4E8EE) * mesh.tintB,
                mesh.tintA, 31);
        if (!mesh.suppressesEffects()) {
            // In state 40 the tip glow grows from 0.1 to 0.2 over 0.95 s. It is 0.16 in state 41
            // and 0.06 otherwise.
            float glow = z ? 0.1f + 0.1f * Math.min(1, enemy.stateTime / 0.95f) : (z1 ? 0.16f : 0.06f);
            mesh.addGlow(tip.x, tip.y, tip.z, glow, mesh.game.time * 5f, COLOR_D8B0FF);
        }
    }

    private void buildVolva(Enemy enemy, RenderState loco) {
        float phase = loco.time;
        float timer = enemy.stateTime;
        // i and i1 flag states 45 and 46. They switch the eye colour, staff pose, glow size and
        // left-hand pose.
        int i = enemy.state == 45 ? 1 : 0;
        int i1 = enemy.state == 46 ? 1 : 0;
        addArms(enemy, loco, 0.12f, 0.11f, COLOR_2C2248, 4864554, 0.16f, 0.08f, 0.26f, 4864554, 0.05f, 0.28f);
        // Unlike the other kinds, this clamp keeps negative velocity (down to -0.15), so the robe
        // can lean both ways.
        float f = Math.clamp(loco.velocity * 0.03f, -0.15f, 0.2f) + (float) Math.sin(phase * 2f) * 0.02f;
        context.rotatedBox(0, -0.62f, 0, 0.76f, 0.66f, 0.66f, -f, 0, COLOR_2C2248, 0);
        context.rotatedBox(0, -0.92f, -f * 0.3f, 0.84f, 0.08f, 0.74f, -f, 0, 9071258, 0.05f);
        context.box(0, -0.18f, 0, 0.62f, 0.50f, 0.50f, COLOR_3E3060, 0);
        context.box(0, 0.26f, 0, 0.54f, 0.50f, 0.42f, COLOR_3E3060, 0);
        context.box(0, 0.48f, -0.02f, 0.70f, 0.18f, 0.50f, COLOR_6A5A48, 0);
        // (u & 1) lowers the odd positions. In two's complement -1 & 1 is 1 and -2 & 1 is 0, so
        // the alternation holds on both sides of zero.
        for (int u = -2; u <= 2; u++)
            context.box(u * 0.13f, 0.36f - (u & 1) * 0.04f, 0.23f, 0.11f, 0.14f, 0.05f, 5917240, 0);
        context.box(0, -0.02f, 0.02f, 0.64f, 0.07f, 0.52f, 4864554, 0);
        // This loop steps by 1, so it draws three pairs, at x -0.18, 0 and 0.18.
        for (int s = -1; s <= 1; s++) {
            context.box(s * 0.18f, -0.14f, 0.27f, 0.07f, 0.16f, 0.04f, COLOR_F0E6CC2, 0);
            context.box(s * 0.18f, -0.25f, 0.27f, 0.09f, 0.07f, 0.05f, COLOR_F0E6CC2, 0);
        }
        float f1 = 0.82f;
        float f2 = 0.08f;
        context.box(0, f1, f2, 0.30f, 0.32f, 0.30f, COLOR_D8C8B8, 0);
        context.box(0, f1 + 0.20f, f2 - 0.03f, 0.44f, 0.14f, 0.44f, COLOR_2C2248, 0);
        context.box(0, f1 + 0.02f, f2 - 0.18f, 0.44f, 0.46f, 0.12f, COLOR_2C2248, 0);
        for (int s = -1; s <= 1; s += 2)
            context.box(0.20f * s, f1, f2 - 0.02f, 0.06f, 0.44f, 0.38f, COLOR_2C2248, 0);
        for (int u = -2; u <= 2; u++)
            context.box(u * 0.055f, f1 + 0.02f - (u & 1) * 0.03f, f2 + 0.16f, 0.03f, 0.14f, 0.02f, COLOR_F0E6CC2, 0);
        context.emissiveBox(-0.07f, f1 + 0.04f, f2 + 0.155f, 0.05f, 0.03f, 0.01f, i != 0 ? COLOR_7AFF9A : COLOR_B080FF);
        context.emissiveBox(0.07f, f1 + 0.04f, f2 + 0.155f, 0.05f, 0.03f, 0.01f, i != 0 ? COLOR_7AFF9A : COLOR_B080FF);
        for (int s = -1; s <= 1; s += 2) {
            context.box(0.13f * s, f1 - 0.30f, f2 + 0.12f, 0.07f, 0.34f, 0.07f, COLOR_B8B4AC, 0);
            context.rotatedBox(0.22f * s, f1 + 0.34f, f2 - 0.06f, 0.06f, 0.36f, 0.06f, -0.2f, 0.5f * s, COLOR_D8C8A0, 0);
            context.rotatedBox(0.36f * s, f1 + 0.56f, f2 - 0.12f, 0.05f, 0.26f, 0.05f, -0.3f, 0.2f * s, COLOR_D8C8A0, 0);
            context.rotatedBox(0.30f * s, f1 + 0.50f, f2 + 0.02f, 0.04f, 0.16f, 0.04f, 0.5f, 0.3f * s, COLOR_D8C8A0, 0);
        }
        // Outside states 45 and 46 the staff tip sits lower and closer in (0.5, 1.3, 0.28). In
        // either state it is 0.45, 1.7, 0.5.
        Vector3f tip = CreatureBrain.offsetFromCreature(enemy, i == 0 && i1 == 0 ? 0.5f : 0.45f, i == 0 && i1 == 0 ? 1.3f : 1.7f, i == 0 && i1 == 0 ? 0.28f : 0.5f, scratchC);
        // Shifts the tip by the mesh origin minus the enemy position, so it is expressed relative
        // to the mesh origin like the toWorld points.
        tip.add(mesh.originX - enemy.position.x, mesh.originY - enemy.position.y, mesh.originZ - enemy.position.z);
        // A fresh vector is needed, because grip must stay valid through the ornament and hand
        // code below, where the scratch vectors are reused.
        Vector3f grip = mesh.toWorld(0.5f, i == 0 && i1 == 0 ? -0.85f : -0.4f, i == 0 && i1 == 0 ? 0.26f : 0.4f, new Vector3f());
        mesh.addBeam(grip.x, grip.y, grip.z, tip.x, tip.y, tip.z, 0.08f, mesh.tintR * 0.8f, mesh.tintG * 0.75f, mesh.tintB * 0.7f, mesh.tintA, 34);
        // The staff's binding ornament sits 60% of the way from grip to tip.
        scratchA.set(grip).lerp(tip, 0.6f);
        addPartAt(scratchA, 0.12f, 0.10f, 0.12f, enemy.yaw + 0.3f, 6966838, 0);
        // Four prongs stand at 90 degrees apart, starting 0.4 rad off and turned by yaw, on a 0.13
        // radius 0.12 above the tip. A flat cap sits 0.28 above the tip.
        for (int t = 0; t < 4; t++) {
            float angle = t * TWO_PI / 4 + 0.4f;
            scratchA.set(tip).add((float) Math.cos(angle + enemy.yaw) * 0.13f, 0.12f, (float) Math.sin(angle + enemy.yaw) * 0.13f);
            addPartAt(scratchA, 0.035f, 0.30f, 0.035f, enemy.yaw, COLOR_5A5A62, 0);
        }
        scratchA.set(tip).add(0, 0.28f, 0);
        addPartAt(scratchA, 0.30f, 0.04f, 0.30f, enemy.yaw, COLOR_5A5A62, 0);
        if (!mesh.suppressesEffects()) {
            // The glow pulses at 0.16 ± 0.05 in state 45, grows from 0.12 to 0.22 over 0.5 s in
            // state 46, and is 0.10 otherwise. A half-size inner glow spins the other way.
            float glow = i != 0 ? (0.16f + 0.05f * (float) Math.sin(phase * 14f)) : (i1 != 0 ? 0.12f + 0.10f * Math.min(1, timer / 0.5f) : 0.10f);
            scratchA.set(tip).add(0, 0.12f, 0);
            mesh.addGlow(scratchA.x, scratchA.y, scratchA.z, glow, phase * 2f, COLOR_B080FF);
            mesh.addGlow(scratchA.x, scratchA.y, scratchA.z, glow * 0.5f, -phase * 3f, COLOR_E8D8FF);
        }
        for (int i2 = 0; i2 < 2; i2++) {
            float sign = i2 == 0 ? -1f : 1f;
            // The right hand grips the staff 55% of the way along it. The left hand lifts and bobs
            // in state 45 and otherwise swings with the gait.
            if (i2 == 1) handPos.set(grip).lerp(tip, 0.55f);
            else if (i != 0) mesh.toWorld(-0.35f, 0.70f + 0.05f * (float) Math.sin(phase * 6f), 0.55f, handPos);
            else {
                float a1 = armSwing(enemy, loco, i2);
                mesh.toWorld(-0.34f, -0.25f + Math.abs(a1) * 0.1f, 0.12f + a1 * 0.5f, handPos);
            }
            if (loco.ragdoll) mesh.toWorld(0.6f * sign, 0.5f, (float) Math.sin(phase * 12f + i2) * 0.3f, handPos);
            addFixedPart(0.30f * sign, 0.42f, 0, 0.30f, 0.30f, 0.3f * sign, -0.3f, -1, 0.14f, 0.11f, COLOR_3E3060, COLOR_D8C8B8);
            addPartAt(headPos, 0.12f, 0.12f, 0.12f, enemy.yaw, COLOR_D8C8B8, 0);
            // Only the left hand glows, and only in state 45.
            if (i2 == 0 && i != 0 && !mesh.suppressesEffects())
                mesh.addGlow(headPos.x, headPos.y + 0.1f, headPos.z, 0.08f + 0.03f * (float) Math.sin(phase * 15f), phase, COLOR_7AFF9A);
        }
    }

    private void buildWorm(Enemy enemy, RenderState loco) {
        float phase = loco.time;
        float timer = enemy.stateTime;
        byte ax = enemy.state;
        // Nothing is drawn in state 50, or in state 0 while the enemy is listed as hidden.
        if (ax == 50 || (ax == 0 && mesh.game.hiddenEnemies.contains(enemy))) return;
        float alpha;
        // Alpha scales the worm's height above ground: 0 in state 51, rising over 0.25 s in state
        // 52, sinking over 0.6 s in state 55, and 1 otherwise.
        switch (ax) {
            case 51 -> alpha = 0;
            case 52 -> alpha = smoothstep(timer / 0.25f);
            case 55 -> alpha = 1 - smoothstep(timer / 0.6f);
            default -> alpha = 1;
        }
        // The early return also covers state 51, where alpha is 0.
        if (alpha <= 0.01f) return;
        // Only state 54 leans the worm forward. The lean peaks at 0.2 s and is back to 0 by 0.45
        // s.
        float lean = (ax == 54 ? 1 : 0) != 0 ? ramp(timer, 0.2f, 0.25f) : 0;
        int segments = 5;
        float baseY = -enemy.kind.halfHeight - 0.2f;
        float prevX = 0, prevY = baseY, prevZ = 0;
        for (int i = 0; i < segments; i++) {
            // t runs from 0.2 to 1.0 along the body, so the sway and rise grow toward the head.
            float t = (float) (i + 1) / segments;
            float sway = (float) Math.sin(phase * 2.2f + i * 0.7f) * 0.12f * t;
            float rise = t * t * (0.55f + lean * 0.9f);
            // Example: segment 0 with alpha 1 and no lean gives t = 0.2 and rise = 0.04 * 0.55 =
            // 0.022, so sy = baseY + 0.48 - 0.008 and sz ≈ 0.02.
            float sx = sway, sy = baseY + t * 2.4f * alpha - rise * 0.35f, sz = rise * 0.9f + lean * t * 0.6f;
            float size = 1.05f - i * 0.10f;
            // Each segment tilts along the step from the previous one. The 0.05 floor on the
            // vertical step keeps atan2 from flipping the segment when the body stops climbing or
            // sinks.
            float angle = (float) Math.atan2(sz - prevZ, Math.max(0.05f, sy - prevY));
            context.rotatedBox(sx, sy, sz, size, 0.50f, size, angle, 0, i % 2 == 0 ? COLOR_A87A4A : COLOR_7A5634, 0);
            context.rotatedBox(sx, sy, sz + size * 0.46f, size * 0.62f, 0.40f, 0.10f, angle, 0, COLOR_D8B48A, 0);  // belly
            context.rotatedBox(sx, sy + 0.10f, sz - size * 0.50f, 0.14f, 0.20f, 0.18f, angle - 0.5f, 0, COLOR_FFF4D8, 0);  // fin
            prevX = sx;
            prevY = sy;
            prevZ = sz;
        }
        // The mouth opening pulses with time, widens by 0.6 with the lean, and widens by 0.5 in
        // state 52.
        float pulse = 0.25f + 0.35f * (float) Math.abs(Math.sin(phase * 3f)) + lean * 0.6f + (ax == 52 ? 0.5f : 0);
        // The head is placed from the last segment left in prevX, prevY and prevZ.
        float headX = prevX, headY = prevY + 0.35f, headZ = prevZ + 0.4f;
        context.box(headX, headY, headZ - 0.1f, 0.9f, 0.7f, 0.7f, COLOR_A87A4A, 0);
        // mouth drawn as a dark front face with glowing teeth
        context.box(headX, headY, headZ + 0.26f, 0.6f, 0.5f, 0.08f, COLOR_6A1E1A, 0.1f);
        for (int i = 0; i < 3; i++) {
            // The three jaw flaps sit 120 degrees apart, starting straight down at -90 degrees.
            // The pulse pushes each one out by up to 1 + 0.8 * pulse and tilts it outward.
            float ang = i * TWO_PI / 3 - (float) (Math.PI / 2);
            float ox = (float) Math.cos(ang) * 0.28f, oy = (float) Math.sin(ang) * 0.28f;
            float fx = ox * (1 + pulse * 0.8f), fy = oy * (1 + pulse * 0.8f);
            context.rotatedBox(headX + fx, headY + fy, headZ + 0.42f, 0.42f, 0.42f, 0.5f, -oy * pulse * 1.2f, ox * pulse * 1.2f, COLOR_7A5634, 0);
            // teeth
            for (int u = -1; u <= 1; u++)
                context.box(headX + fx * 0.55f + (float) -Math.sin(ang) * u * 0.1f, headY + fy * 0.55f + (float) Math.cos(ang) * u * 0.1f, headZ + 0.62f, 0.07f, 0.07f, 0.16f, COLOR_FFF4D8, 0.05f);
        }
        // Six mound boxes ring the hole at radius 0.62, just above the body's base height.
        for (int i = 0; i < 6; i++) {
            float ang = i * TWO_PI / 6 + 0.3f;
            context.box((float) Math.cos(ang) * 0.62f, baseY + 0.12f, (float) Math.sin(ang) * 0.62f, 0.34f, 0.24f, 0.3f, COLOR_8A6A48, 0);
        }
    }

    private void buildBanner(Enemy enemy, RenderState loco) {
        float phase = loco.time;
        float timer = enemy.stateTime;
        // i to i3 flag states 58 to 61. They drive the mouth opening and the pole pose.
        int i = enemy.state == 58 ? 1 : 0;
        int i1 = enemy.state == 59 ? 1 : 0;
        int i2 = enemy.state == 60 ? 1 : 0;
        int i3 = enemy.state == 61 ? 1 : 0;
        // f opens the mouth: in state 59 it peaks at 0.15 s and closes by 1.05 s, in state 60 it
        // opens fully over 0.3 s, and otherwise it is 0.
        float f = i1 != 0 ? ramp(timer, 0.15f, 0.9f) : (i2 != 0 ? Math.min(1, timer / 0.3f) : 0);
        addArms(enemy, loco, 0.50f, 0.44f, COLOR_6A788C, COLOR_5A4030, 0.6f, 0.28f, 0.8f, COLOR_5A4030, 0.13f, 0.4f);
        // landedFeet has one bit per leg. Dust, sound and shake fire only at speeds above 0.8 and
        // when effects are not suppressed.
        if (loco.landedFeet != 0 && !mesh.suppressesEffects() && loco.speed > 0.8f)
            for (int i4 = 0; i4 < 2; i4++)
                if ((loco.landedFeet & (1 << i4)) != 0) {
                    Vector3f tip = loco.gait.legs[i4].footPos;
                    mesh.game.dust.emit(tip.x, tip.y + 0.1f, tip.z, 4, 2f, 0.5f, 0.28f, 14208440, 0, -0.5f);
                    float distance = tip.distance(mesh.game.playerPos);
                    if (distance < 40f) mesh.game.playSound(Effects.SoundEvent.BOSS_STEP, tip, 0.25f, 1.9f);
                    // The shake falls off linearly and is clamped at 0 from 20 units out. Example:
                    // a step 5 units away adds 0.12 * 0.75 = 0.09.
                    mesh.game.shake += Math.max(0f, 0.12f * (1 - distance / 20f));
                }
        for (int i4 = -3; i4 <= 3; i4++) {
            float f1 = 0.70f - (i4 & 1) * 0.08f;
            // Seven strips alternate between heights 0.70 and 0.62. Java's % gives -1 for odd
            // negative i4, so the colour test alternates correctly on both sides.
            context.box(i4 * 0.2f, -0.55f - f1 * 0.3f, 0.02f, 0.19f, f1, 1.05f, i4 % 2 == 0 ? 8018492 : 6966320, 0);
        }
        context.box(0, -0.28f, 0, 1.6f, 0.26f, 1.15f, 4862498, 0);
        context.box(0, -0.28f, 0.58f, 0.4f, 0.3f, 0.08f, COLOR_F0C858, 0.25f);
        context.box(0, 0.35f, 0, 1.7f, 1.05f, 1.2f, COLOR_8A9AAE, 0);
        context.box(0, 0.38f, 0.6f, 1.2f, 0.8f, 0.1f, COLOR_C8963C, 0.05f);
        context.box(0, 0.52f, 0.66f, 0.9f, 0.12f, 0.04f, COLOR_9A6E2C, 0);
        context.box(0, 0.22f, 0.66f, 0.9f, 0.12f, 0.04f, COLOR_9A6E2C, 0);
        context.box(0, 0.37f, 0.67f, 0.26f, 0.26f, 0.04f, COLOR_F0C858, 0.2f);
        context.box(0, 0.98f, -0.08f, 2.1f, 0.42f, 1.3f, COLOR_C8B89A, 0);
        for (int i4 = -4; i4 <= 4; i4++) {
            context.box(i4 * 0.24f, 0.76f - (i4 & 1) * 0.06f, 0.6f, 0.22f, 0.2f + (i4 & 1) * 0.08f, 0.10f, i4 % 2 == 0 ? COLOR_C8B89A : COLOR_9A8A6E, 0);
        }
        for (int s = -1; s <= 1; s += 2) {
            context.box(0.98f * s, 1.02f, 0, 0.56f, 0.34f, 0.8f, COLOR_C8963C, 0.05f);
            context.box(0.98f * s, 0.86f, 0, 0.6f, 0.06f, 0.84f, COLOR_9A6E2C, 0);
        }
        // The head rises by up to 0.05 as the mouth opens, and the eyes below widen by up to 50%.
        float f1 = 1.42f + f * 0.05f;
        float f2 = 0.28f;
        context.box(0, f1, f2, 0.78f, 0.70f, 0.72f, COLOR_8A9AAE, 0);
        context.box(0, f1 + 0.34f, f2 - 0.02f, 0.86f, 0.30f, 0.80f, COLOR_C8963C, 0.05f);
        context.box(0, f1 + 0.52f, f2 - 0.04f, 0.50f, 0.16f, 0.50f, COLOR_9A6E2C, 0);
        context.box(0, f1 + 0.10f, f2 + 0.38f, 0.10f, 0.38f, 0.06f, COLOR_C8963C, 0);
        for (int s = -1; s <= 1; s += 2) {
            context.emissiveBox(0.2f * s, f1 + 0.08f, f2 + 0.37f, 0.14f * (1 + f * 0.5f), 0.07f, 0.02f, COLOR_FFD060);
            context.rotatedBox(0.2f * s, f1 + 0.16f, f2 + 0.37f, 0.24f, 0.08f, 0.05f, 0, 0.25f * s, COLOR_6A788C, 0);
            context.box(0.5f * s, f1 + 0.42f, f2 - 0.05f, 0.24f, 0.2f, 0.22f, COLOR_F0E6CC2, 0);
            context.box(0.7f * s, f1 + 0.6f, f2 - 0.1f, 0.18f, 0.24f, 0.18f, COLOR_F0E6CC2, 0);
            context.box(0.78f * s, f1 + 0.84f, f2 - 0.14f, 0.12f, 0.22f, 0.12f, COLOR_D8C8A0, 0);
        }
        float f3 = f * 0.25f;
        // The mouth box appears only once f passes 0.1, and the jaw parts below drop with f3.
        if (f > 0.1f) context.box(0, f1 - 0.20f, f2 + 0.37f, 0.40f, 0.10f + f3 * 0.4f, 0.04f, COLOR_6A1E1A, 0);
        context.box(0, f1 - 0.34f - f3 * 0.2f, f2 + 0.30f, 0.7f, 0.4f, 0.2f, COLOR_D8D4CC, 0);
        context.box(0, f1 - 0.66f - f3 * 0.2f, f2 + 0.32f, 0.4f, 0.34f, 0.16f, COLOR_D8D4CC, 0);
        context.box(0, f1 - 0.86f - f3 * 0.2f, f2 + 0.33f, 0.18f, 0.1f, 0.16f, COLOR_F0C858, 0.2f);
        // pole from its lower end (root) to its top (tipPos)
        float spin = 0;
        Vector3f root = new Vector3f(), tipPos = new Vector3f();
        // The pole has three poses: carried upright at the right side when no state flag is set;
        // swung by angle f5 in states 60 and 61; planted in states 58 and 59.
        if (i == 0 && i1 == 0) {
            if (i2 == 0 && i3 == 0) {
                float f5 = armSwing(enemy, loco, 1) * 0.3f;
                mesh.toWorld(0.95f, -0.35f + f5 * 0.2f, 0.45f + f5, root);
                mesh.toWorld(1.15f, 4.4f, 0.1f + f5 * 0.5f, tipPos);
            } else {
                // In state 61 this value is discarded: the next line sweeps f5 from 1.6 to -1.4
                // over 0.4 s. In state 60 it rises from -0.2 to 1.6 over 0.7 s.
                float f5 = lerp(-0.2f, 1.6f, i2 != 0 ? smoothstep(timer / 0.7f) : (1 - smoothstep(timer / 0.4f)));
                if (i3 != 0) f5 = lerp(1.6f, -1.4f, smoothstep(timer / 0.4f));
                float f6 = (float) Math.cos(f5), f7 = (float) Math.sin(f5);
                // The root circles a point just in front of the body at radius 0.3. The tip lies
                // 3.2 out at height 1. Example: f5 = 0 puts the tip straight ahead at (0, 1, 3.2).
                mesh.toWorld(0.3f * f6, 0.3f, 0.3f * f7 + 0.6f, root);
                mesh.toWorld(3.2f * f7, 1, 3.2f * f6, tipPos);
                spin = f5;
            }
        } else {
            // State 58 drives the pole into the ground over 1 s. In state 59 it stays planted,
            // with the root just below the feet at -halfHeight - 0.1.
            float f5 = i != 0 ? smoothstep(timer / 1) : 1;
            mesh.toWorld(0.55f, lerp(-0.2f, -enemy.kind.halfHeight - 0.1f, f5), lerp(0.5f, 1.2f, f5), root);
            mesh.toWorld(0.6f, lerp(3.8f, 4.3f, f5), lerp(0.2f, 1.3f, f5), tipPos);
        }
        // axis is the unit direction up the pole. The ornaments, crossbar and glow are all placed
        // along it.
        Vector3f axis = new Vector3f(tipPos).sub(root).normalize();
        for (int i4 = 0; i4 < 2; i4++) {
            float sign = i4 == 0 ? -1f : 1f;
            // The hands grip the pole 28% and 12% of the way up from the root. Ragdoll overrides
            // them.
            handPos.set(root).lerp(tipPos, i4 == 0 ? 0.28f : 0.12f);
            if (loco.ragdoll) mesh.toWorld(1.6f * sign, 0.8f, (float) Math.sin(phase * 9f + i4) * 0.5f, handPos);
            addFixedPart(1.05f * sign, 0.92f, 0.10f, 0.95f, 0.95f, 0.5f * sign, -0.3f, -1, 0.50f, 0.46f, COLOR_8A9AAE, COLOR_8A9AAE);
            addPartAt(headPos, 0.46f, 0.42f, 0.48f, enemy.yaw, COLOR_6A788C, 0);
            scratchB.set(shoulderPos).lerp(headPos, 0.6f);
            addPartAt(scratchB, 0.54f, 0.30f, 0.54f, enemy.yaw, COLOR_C8963C, 0.05f);
        }
        // pole shaft and its top ornaments
        mesh.addBeam(root.x, root.y, root.z, tipPos.x, tipPos.y, tipPos.z, 0.20f, mesh.tintR * 0.85f, mesh.tintG * 0.8f, mesh.tintB * 0.75f, mesh.tintA, 34);
        // The ornaments sit 0.30 and 0.62 past the pole top. They turn with spin, so they follow
        // the swing in states 60 and 61.
        scratchA.set(tipPos).fma(0.30f, axis);
        addPartAt(scratchA, 0.44f, 0.50f, 0.20f, enemy.yaw + spin, COLOR_F0C858, 0.5f);
        scratchA.set(tipPos).fma(0.62f, axis);
        addPartAt(scratchA, 0.20f, 0.20f, 0.20f, enemy.yaw + spin, COLOR_F0C858, 0.6f);
        // crossbar just below the top of the pole
        context.setVector((float) Math.cos(spin), 0, -(float) Math.sin(spin), offsetA);
        // The crossbar is centred 0.25 below the top along the pole and extends 0.9 each way along
        // the horizontal spin direction in offsetA.
        Vector3f hilt = new Vector3f(tipPos).fma(-0.25f, axis);
        mesh.addBeam(hilt.x - offsetA.x * 0.9f, hilt.y, hilt.z - offsetA.z * 0.9f, hilt.x + offsetA.x * 0.9f, hilt.y, hilt.z + offsetA.z * 0.9f, 0.12f,
                mesh.tintR * 0.85f, mesh.tintG * 0.80f, mesh.tintB * 0.75f, mesh.tintA, 34);
        // cloth strips hanging from the crossbar
        float f5 = (float) Math.sin(phase * 3.4f) * 0.1f + Math.clamp(loco.velocity * 0.04f, 0, 0.3f);
        // Four cloth strips hang from the crossbar, each 0.42 lower than the last. The flutter
        // grows with t and with velocity, and each strip is pushed back along -Z by its flutter
        // plus 0.1.
        for (int t = 0; t < 4; t++) {
            float f6 = (float) Math.sin(phase * 4f - t * 0.9f) * (0.05f + t * 0.04f) + f5 * t * 0.3f;
            scratchA.set(hilt).add(0, -0.35f - t * 0.42f, 0);
            context.setVector(0, 0, -1, offsetB);
            scratchA.fma(f6 + 0.1f, offsetB);
            addPartAt(scratchA, 1.7f - t * 0.05f, 0.44f, 0.06f, enemy.yaw + spin + f6 * 0.5f, t % 2 == 0 ? COLOR_B03028 : COLOR_842018, 0.05f);
            if (t == 1 || t == 2) {
                // setVector returns scratchC after writing +Z into it, and that vector serves
                // directly as the fma direction. Strips 1 and 2 get a patch 0.04 in front.
                this.scratchB.set(scratchA).fma(0.04f, context.setVector(0, 0, 1, scratchC));
                addPartAt(this.scratchB, t == 1 ? 0.5f : 0.3f, 0.24f, 0.07f, enemy.yaw + spin + f6 * 0.5f, 1709080, 0);
            }
        }
        // Two tassels hang 0.95 below the crossbar centre, 0.86 out along offsetA on each side.
        for (int s = -1; s <= 1; s += 2) {
            scratchA.set(hilt).add(0, -0.95f, 0).fma(s * 0.86f, offsetA);
            addPartAt(scratchA, 0.08f, 1.7f, 0.08f, enemy.yaw + spin, COLOR_F0C858, 0.2f);
        }
        // The tip glow appears only in states 58 and 59, while the pole is planted.
        if (!mesh.suppressesEffects() && (i1 != 0 || i != 0)) {
            scratchA.set(tipPos).fma(0.3f, axis);
            mesh.addGlow(scratchA.x, scratchA.y, scratchA.z, 0.3f + 0.1f * (float) Math.sin(phase * 20f), phase * 3f, 16769136);
        }
    }

}
