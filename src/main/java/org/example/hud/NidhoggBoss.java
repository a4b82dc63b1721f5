/*
 * Runs one flying boss with three damageable parts (body and two wings) and three destructible
 * perch towers that it builds into the terrain at spawn. update drives the combat state machine:
 * it advances phase timers, moves the boss, deals strafe, breath and fireball damage, and routes
 * walking through bossAi. tick runs after that each frame. It smooths heading and velocity first,
 * because updateWingPose and updateBodyPose read smoothVelocity, yawAngle and yawRate. Then it
 * poses wings, neck, tail and legs, rebuilds hitboxes and plays feedback, and render and
 * renderGlow draw from the posed joint vectors. writeState and readState carry phase, health
 * ratios, tower health and event counters, so every phase or field order change must be mirrored
 * in both.
 */
package org.example.hud;

import java.util.Locale;

import org.example.Localization;
import org.example.audio.Effects.SoundEvent;
import org.example.cloth.GaitController;
import org.example.cloth.Spring;
import org.example.cloth.VectorSpring;
import org.example.portmap.PacketCodec.PacketReader;
import org.example.portmap.PacketCodec.PacketWriter;
import org.example.render.SparkField;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * Nidhogg, a flying wyrm boss with two breakable wings and three perch towers.
 *
 * Phases:
 * - ARRIVE: descends from high above to its circling point
 * - FLY: circles the arena, then picks a perch, a hover attack or a strafe
 * - STRAFE_WIND / STRAFE: lines up and sweeps flame along a line through the target
 * - PERCH_FLY / PERCHED: lands on the nearest standing tower and fires fireballs from it
 * - FALLEN: drops to the ground when its tower or both wings are lost
 * - TAKEOFF: climbs back to its circling point after a perch or a fall
 * - GROUND: walks toward the target once both wings are broken
 * - BREATH: breathes fire in a cone in front of it
 * - HOVER: rises behind the target and sweeps flame sideways across it
 */
final class NidhoggBoss extends BossBase {

    /** Damage parts: the body and the two wings. */
    static final int LIMB_HEAD = 0;
    /**
     * Indices into headHealth, headMaxHealth, headHitTimer and limbPrevHealth; for the per-side
     * wing arrays and legSprings the side index is the limb index minus one.
     */
    static final int LIMB_LEFT = 1;
    static final int LIMB_RIGHT = 2;

    /** Number of health bars (body and two wings) and of perch towers. */
    static final int HEAD_COUNT = 3;

    static final int PART_COUNT = 3;

    /**
     * Ordinals are sent by writeState and mapped back by index in readState, so the order of these
     * constants is part of the sync format and must match on both ends.
     */
    enum Phase {
        /** Descends to the circling point. */
        ARRIVE, // 0
        /** Circles the arena between attacks. */
        FLY, // 1
        /** Lines up for a flame strafe. */
        STRAFE_WIND, // 2
        /** Flame sweep along the strafe line. */
        STRAFE, // 3
        /** Glides onto a tower. */
        PERCH_FLY, // 4
        /** Sits on a tower and fires fireballs. */
        PERCHED, // 5
        /** Dropped to the ground. */
        FALLEN, // 6
        /** Climbs back into the air. */
        TAKEOFF, // 7
        /** Walks after the target with both wings broken. */
        GROUND, // 8
        /** Breathes a cone of fire on the ground. */
        BREATH, // 9
        /** Body health held at its floor. */
        STAGGER, // 10
        /**
         * No case in update handles these or STAGGER; they are reached through setState (net 3 and
         * 4) or readState, and while in them update only ticks bossAi passively.
         */
        FINISHER, // 11
        DYING, // 12
        /** Hovers behind the target and sweeps flame sideways across it. */
        HOVER, // 13
    }

    /** Starting health of the body and both wings. */
    private static final float[] BASE_HEALTH = {6500f, 1500f, 1500f};

    /** Base health of each perch tower. */
    private static final float HEAD_MAX_HEALTH = 900f;

    /**
     * settleHeight starts its ground probe this far above the candidate height, so low ceilings
     * and overhangs within that band push the hover point up.
     */
    private static final float HEAD_HOVER_HEIGHT = 14f;

    /**
     * Phase durations in seconds, compared against stateTime, which setPhase zeroes on every
     * transition.
     */
    private static final float STRAFE_WIND_TIME = 1.5f;
    private static final float STRAFE_TIME = 1.7f;
    private static final float PERCH_TIME = 2.2f;
    private static final float PERCHED_TIME = 9f;
    private static final float FALLEN_TIME = 6f;
    private static final float TAKEOFF_TIME = 2.4f;
    /** How long the wings stay still at the start of a takeoff. */
    private static final float TAKEOFF_DELAY = 0.4f;
    /**
     * Breath damage ticks between 1.1 s and 2.6 s of BREATH; BREATH_RANGE is the horizontal reach
     * of its cone.
     */
    private static final float BREATH_START = 1.1f;
    private static final float BREATH_END = 2.6f;
    private static final float BREATH_RANGE = 15f;
    private static final float ARRIVE_TIME = 3.2f;
    /**
     * HOVER timeline: the climb runs to 1.4 s and the mouth glows for 0.7 s. The sweep then runs
     * from 2.1 s to 4.1 s, and the phase ends when sweep passes 2.6, at 4.7 s.
     */
    private static final float HOVER_START = 1.4f;
    private static final float HOVER_WINDUP = 0.7f;
    private static final float HOVER_DURATION = 2f;

    private static final float LIMB_DELAY = 0.6f;

    /** Colours. */
    private static final int BODY_COLOR = 0x3A7A62;
    private static final int SCALE_COLOR = 0x24503E;
    private static final int HORN_COLOR = 0xC8B884;
    private static final int EMBER_COLOR = 0x6A9E88;
    private static final int SPINE_COLOR = 0x4F8470;
    private static final int BONE_COLOR = 0xF4ECD4;
    private static final int GLOW_COLOR = 0xFFF060;
    private static final int CORE_COLOR = 0xB8FF6A;
    private static final int FIRE_COLOR = 0xFF8A30;
    private static final int RUNE_COLOR = 0x7DFF9A;
    private static final int CLAW_COLOR = 0x2A2226;

    /** Wing bone lengths: shoulder to elbow, elbow to wrist. */
    private static final float WING_UPPER = 4.6f, WING_LOWER = 5.2f;

    /** Finger lengths and sweep offsets, from the leading finger back. */
    private static final float[] FINGER_LENGTHS = {7.0f, 6.3f, 5.4f, 4.4f};
    /**
     * Subtracted from each finger's sweep angle in updateWings, scaled by rigid, so later fingers
     * fan further back from the wrist.
     */
    private static final float[] FINGER_OFFSETS = {0.1f, 0.5f, 0.92f, 1.38f};

    private static final int BONE_SEGMENTS = 4;

    /** Fraction of each wing-beat spent on the power downstroke. */
    private static final float FLAP_DUTY = 0.42f;

    /**
     * Changed through setPhase so stateTime and attackTimer restart; spawnAt, respawnAt and
     * readState assign it directly.
     */
    Phase phase = Phase.ARRIVE;

    /**
     * Body and wing health indexed by LIMB_*; a wing counts as intact while its value is above
     * zero, and countAliveHeads only looks at indices 1 and 2.
     */
    final float[] headHealth = new float[HEAD_COUNT];
    /**
     * Set to BASE_HEALTH times scale on spawn; readState sets it to 1 because health then arrives
     * as a ratio, which keeps getHeadRatio correct on both ends.
     */
    final float[] headMaxHealth = new float[HEAD_COUNT];
    /**
     * Hit-flash countdown per part, set to 0.1 s on a hit and decayed in update and, during
     * cutscenes, in tick; render multiplies it by 10 to get a 0 to 1 flash.
     */
    final float[] headHitTimer = new float[HEAD_COUNT];
    /**
     * Base point of each tower on the terrain surface; headPosition adds 14 for the perch point,
     * and hitboxes and rune rings sit just above the base.
     */
    final Vector3f[] headPositions = newVectors(HEAD_COUNT);
    /**
     * Tower health, not a flag: a tower stands while its value is above zero. writeState sends it
     * truncated to a whole short, and zero marks a tower that was never placed or is destroyed.
     */
    final float[] headAlive = new float[HEAD_COUNT];
    /** Tower currently perched on, or -1. */
    private int perchedHead = -1;

    /**
     * Event counters sent as bytes; playIntro compares their low 8 bits with the prev copies to
     * play a sound exactly once per event on every peer.
     */
    private int attackCount, fireballCount, limbBreakCount;
    private int prevAttackCount, prevFireballCount, prevLimbBreakCount;
    /**
     * Counts FLY decisions; on even counts with both wings intact the boss picks the hover attack
     * instead of a strafe.
     */
    private int flyCount;
    /**
     * Angle of the boss around the arena centre (atan2 of z and x), used by computeHoverPoint; it
     * is separate from yaw, which is the facing.
     */
    private float heading;
    private float flyPhaseTimer;
    /**
     * Counts down every update; a perch is only chosen once it reaches zero. spawnAt sets it to 5
     * and leaving PERCHED sets it to 12.
     */
    private float flyTimer = 4f;
    /**
     * perchTimer spaces fireballs, attackTimer spaces damage ticks in STRAFE, HOVER and BREATH,
     * and breathCooldown spaces ground breaths.
     */
    private float perchTimer, attackTimer, breathCooldown;
    /**
     * Extra lift eased in while strafing or gliding to a perch, so the swoop clears terrain
     * without jumping.
     */
    private float groundOffset;

    private final Vector3f strafeStart = new Vector3f();
    /**
     * Reused by three phases: start of the PERCH_FLY glide, start of the TAKEOFF climb, and the
     * point HOVER climbs to.
     */
    private final Vector3f perchOrigin = new Vector3f();
    private final Vector3f fallVelocity = new Vector3f();
    /**
     * Current ground point under the flame, recomputed each tick of STRAFE and HOVER and used as
     * the hitArea centre.
     */
    private final Vector3f strafeAim = new Vector3f();
    /**
     * Gap between where the windup left the boss and the strafe path, faded out early in STRAFE so
     * the run starts without a jump.
     */
    private final Vector3f strafeOffset = new Vector3f();

    /**
     * headsDirty is set by placeHeads and cleared by reset; tower collapse feedback needs it (or a
     * cutscene), so towers zeroed by readState before placement stay silent.
     */
    private boolean introPlayed, headsDirty;
    /**
     * Previous-frame states used by playIntro to detect the moment a wing breaks or a tower falls.
     */
    private final boolean[] limbBroken = new boolean[HEAD_COUNT];
    private final boolean[] headDown = new boolean[HEAD_COUNT];

    /**
     * Last phase playIntro has seen, so transition sounds fire once per change.
     */
    private Phase introPhase = Phase.ARRIVE;
    private final Vector3f headingDir = new Vector3f();
    private final Vector3f sideDir = new Vector3f();
    private final Vector3f upVector = new Vector3f(0, 1, 0);
    private final Vector3f neckCenter = new Vector3f();
    private final Vector3f headCenter = new Vector3f();
    private final Vector3f mouthPos = new Vector3f();
    /**
     * Point just ahead of the mouth; fireAt spawns fireballs here and falls back to 4 above the
     * body while it is still near the origin before the first pose.
     */
    private final Vector3f breathOrigin = new Vector3f();

    /**
     * Body frame rebuilt each tick by updateBodyPose from yawAngle, wingRoll and wingYaw; every
     * limb and render offset is expressed in it.
     */
    private final Vector3f bodyForward = new Vector3f(), bodyRight = new Vector3f(), bodyUp = new Vector3f();

    /**
     * Neck chain of four joints ending at the head, and an eight-joint tail chain starting behind
     * the torso.
     */
    private final Vector3f[] neckPoints = newVectors(4);
    private final Vector3f[] tailPoints = newVectors(8);
    /** Wing joints per side. */
    private final Vector3f[] wingRoots = newVectors(2), wingElbows = newVectors(2), wingWrists = newVectors(2), wingTips = newVectors(2);
    /**
     * Leg arrays: even indices use side sign -1 and odd +1; indices 0 and 1 are the legs
     * updateLegs treats as front.
     */
    private final Vector3f[] legHips = newVectors(4), legKnees = newVectors(4), legFeet = newVectors(4);
    /** Four finger tips per side. */
    private final Vector3f[][] fingerTips = {newVectors(4), newVectors(4)};
    private final float[] fingerSpread = new float[2];

    /**
     * bodyHeight eases toward 0, 1.2 or 2.6 depending on pose; heightOffset is the rate-limited
     * vertical offset applied to the torso.
     */
    private float bodyHeight = 2.4f, heightOffset;
    /**
     * On the first pose frame heightOffset jumps straight to its target instead of easing 0.14 per
     * frame.
     */
    private boolean firstPoseFrame = true;
    private final Vector3f prevBody = new Vector3f();
    private final Vector3f smoothVelocity = new Vector3f();
    private final Vector3f gazeDirection = new Vector3f(0f, 0f, -1f);
    /**
     * needsReset and needsTailReset make the next tick snap smoothing state and the tail chain
     * instead of easing from stale values; the other two remember last frame's stun and gliding
     * state.
     */
    private boolean needsReset = true, needsTailReset = true, wasStaggered, wasStepping;
    /** Smoothed heading, travel heading and turn rate (rad). */
    private float yawAngle, yawTarget, yawRate;

    /** Smoothed body roll and pitch. */
    private float wingYaw, wingRoll;
    /** Accumulated wing-beat cycle count; fractional part is the stroke phase. */
    private float flapPhase;
    /** Wing-beat rate in cycles per second. */
    private float wingSpreadLevel = 0.85f;
    /**
     * How far the wings open, from 0 folded to about 1.1; multiplied by (1 - wingFold) to give the
     * effective stroke size.
     */
    private float wingOpen = 0.8f;
    /**
     * wingFold tucks the wings for dives and strafes; glideAmount holds them spread and still.
     */
    private float wingFold, glideAmount;
    /**
     * 0 in flight pose, 1 on the ground; updateWings blends the flight pose toward the folded pose
     * by this amount while gliding.
     */
    private float bodyLower = 1f;
    /**
     * breathAmount, slumpAmount and breathFlow are eased 0 to 1 weights; lastFlapPhase stores last
     * frame's flap curve to detect the downstroke for the wing-beat sound.
     */
    private float breathAmount, slumpAmount, glideTime, lastFlapPhase, bodyBob, breathFlow;

    /** Recoil springs. */
    private final Spring bodyBobSpring = new Spring(1.6f, 0.45f);
    /**
     * One spring per wing side despite the name; updateLimbVisuals kicks them on wing hits and
     * updateWings adds their value to the wrist drop.
     */
    private final Spring[] legSprings = {new Spring(2.2f, 0.30f), new Spring(2.2f, 0.30f)};
    /**
     * Body recoil offset added to the torso position, kicked backward and up on body hits.
     */
    private final VectorSpring shakeSpring = new VectorSpring(1.8f, 0.40f);
    /**
     * Health ratios from the previous frame, compared each frame to measure how much was just
     * lost.
     */
    private final float[] limbPrevHealth = new float[HEAD_COUNT];

    /**
     * Created when the boss lands and set to null while gliding, so it is rebuilt with freshly
     * placed feet after every flight.
     */
    private GaitController legRig;
    /**
     * Last frame's planted flag per leg, for footfall effects on the frame a foot plants.
     */
    private final boolean[] legStepped = new boolean[4];
    private float stepCycle;

    NidhoggBoss(Game game) {
        super(game, BossController.BossType.NIDHOGG);
        bossAi = new BossAi(this, 3.5f, 1.0f, 6f, false, false);
        bossAi.reach = 5.5f;
        bossAi.wobble = 6.5f;
    }

    @Override
    float getRadius() {
        return 3.5f;
    }

    @Override
    boolean isFallen() {
        return phase == Phase.FALLEN;
    }

    @Override
    float getCenterY() {
        // Midpoint of the two torso end points, which updateBodyPose places 3.2 ahead of and 3.4
        // behind the body centre.
        return (headCenter.y + neckCenter.y) / 2f;
    }

    @Override
    float getEyeHeight() {
        return 0.9f;
    }

    /**
     * Also forgets the tower arrangement and the cached leg rig.
     */
    @Override
    void reset() {
        super.reset();
        // Clearing headsDirty suppresses tower collapse feedback until placeHeads runs again;
        // dropping legRig forces the leg rig to be rebuilt with fresh foot placement.
        headsDirty = false;
        introPlayed = false;
        perchedHead = -1;
        needsTailReset = true;
        needsReset = true;
        legRig = null;
    }

    boolean isHeadAlive(int head) {
        // Used for the body and wings only; towers use headAlive instead.
        return headHealth[head] > 0f;
    }

    private float getHeadRatio(int head) {
        // A zero max gives 0 instead of dividing by zero; for example 750 of 1500 gives 0.5.
        return headMaxHealth[head] <= 0f ? 0f : Math.clamp(headHealth[head] / headMaxHealth[head], 0f, 1f);
    }

    private boolean isAirborne() {
        return switch (phase) {
            // Phases in which position is driven directly in the air; FALLEN, GROUND, BREATH,
            // PERCHED and the stagger and end phases count as grounded.
            case ARRIVE, FLY, STRAFE_WIND, STRAFE, PERCH_FLY, TAKEOFF, HOVER -> true;
            default -> false;
        };
    }

    /**
     * Number of intact wings.
     */
    private int countAliveHeads() {
        // Only the two wings count, so the result is 0, 1 or 2; altitude, circling speed, hover
        // choice and the fall on a lost wing all key off it.
        int alive = 0;
        if (isHeadAlive(1)) alive++;
        if (isHeadAlive(2)) alive++;
        return alive;
    }

    /**
     * Spawns high above the circling point and raises the perch towers.
     */
    @Override
    void spawnAt(Vector3f pos, float scale) {
        // Health scales with the spawn scale: at scale 2 the body has 13000 and each wing 3000.
        World world = game.world;
        for (int i = 0; i < HEAD_COUNT; i++) {
            headHealth[i] = headMaxHealth[i] = BASE_HEALTH[i] * scale;
        }
        // The circling angle starts on the side of the arena where the spawn position lies.
        heading = (float) Math.atan2(pos.z - world.centerZ, pos.x - world.centerX);
        // computeHoverPoint reads the wing health just set above, so both wings count and the
        // altitude is 24; the boss starts 40 higher and ARRIVE eases it down.
        position.set(computeHoverPoint(new Vector3f())).add(0f, 40f, 0f);
        prevPosition.set(position);
        // Facing is (sin yaw, 0, -cos yaw), so heading plus pi gives (-sin heading, 0, cos
        // heading), the direction in which heading increases while circling.
        yaw = heading + (float) Math.PI;
        phase = Phase.ARRIVE;
        stateTime = 0f;
        perchedHead = -1;
        flyTimer = 5f;
        stepSpeed = 0f;
        flyCount = 0;
        active = true;
        introPlayed = false;
        hidden = false;
        needsReset = true;
        needsTailReset = true;
        bossAi.reset();
        // Must follow the heading assignment because tower angles are offset from it.
        placeHeads(scale);
    }

    /**
     * Resets straight into flight without the arrival.
     */
    @Override
    void respawnAt(Vector3f hoverPoint) {
        // Uses unscaled BASE_HEALTH, unlike spawnAt.
        for (int i = 0; i < HEAD_COUNT; i++) {
            headHealth[i] = headMaxHealth[i] = BASE_HEALTH[i];
        }
        // Towers are cleared and parked at the hover point, so nearestHead returns -1 and no perch
        // is chosen until towers are placed again.
        for (int i = 0; i < HEAD_COUNT; i++) {
            headPositions[i].set(hoverPoint);
            headAlive[i] = 0f;
        }
        position.set(hoverPoint).add(0f, 7f, 0f);
        prevPosition.set(position);
        yaw = 0f;
        phase = Phase.FLY;
        stateTime = 0f;
        perchedHead = -1;
        stepSpeed = 0f;
        active = true;
        hidden = false;
        // Marked as already introduced so no banner or roar plays on respawn.
        introPlayed = true;
        needsReset = true;
        needsTailReset = true;
    }

    /**
     * Places three towers 120 degrees apart, starting 0.6 rad past heading. Each gets a search
     * around its angle for a clear spot near the arena floor, and a block column is built at each
     * spot found.
     */
    private void placeHeads(float scale) {
        World world = game.world;
        for (int t = 0; t < 3; t++) {
            double angle = heading + 0.6 + t * Math.PI * 2.0 / 3.0;
            float headX = 0f, headY = 0f, headZ = 0f;
            boolean found = false;
            for (int i = 0; i < 13 && !found; i++) {
                // Integer division pairs the tries: offsets are 0, -0.18, +0.18, -0.36, +0.36 and
                // so on up to +1.08 rad on the thirteenth try.
                double search = angle + (i + 1) / 2 * 0.18 * (i % 2 == 0 ? 1 : -1);
                // Tries 0.62 of the arena radius first, then 0.22 less while the fraction stays at
                // least 0.4.
                float fraction = 0.62f;
                while (fraction >= 0.4f && !found) {
                    headX = world.centerX + (float) Math.cos(search) * world.arenaRadius * fraction;
                    headZ = world.centerZ + (float) Math.sin(search) * world.arenaRadius * fraction;
                    headY = world.surfaceHeight(headX, headZ);
                    // A spot needs a surface (values below -100 mean none found), a height within
                    // 8 of the arena floor, and open air around and above it.
                    found = headY > -100f && Math.abs(headY - world.arenaFloor) <= 8f && isSpotClear(headX, headY, headZ);
                    fraction -= 0.22f;
                }
            }
            // The position is stored even when no spot was found, but such a tower gets zero
            // health and no blocks.
            headPositions[t].set(headX, headY, headZ);
            if (!found) {
                headAlive[t] = 0f;
                continue;
            }
            // Tower health is 900 times max(1, scale times 0.8): 900 at scale 1 and 1440 at scale
            // 2.
            headAlive[t] = HEAD_MAX_HEALTH * Math.max(1f, scale * 0.8f);
            int bx = World.toBlock(headX);
            int bz = World.toBlock(headZ);
            int baseY = World.toBlock(headY);
            // Builds block layers from two below the base to 28 above. The top three layers have
            // radius 4, the layers below baseY+3 radius 3, and the middle radius 2; dx and dz run
            // from -radius to radius-1, so each layer is a square 2 times radius blocks wide.
            int top = baseY + 28;
            for (int by = baseY - 2; by <= top; by++) {
                int radius = by >= top - 2 ? 4 : by < baseY + 3 ? 3 : 2;
                for (int dx = -radius; dx < radius; dx++) {
                    for (int dz = -radius; dz < radius; dz++) {
                        // The top two of the three widest layers and the rim of the last use one
                        // block type, the column another; the rim test keeps cells with dx or dz
                        // at the outermost row, -4 or 3 for radius 4.
                        int type = by >= top - 2
                                ? (by == top && (Math.abs(dx + 0.5f) > radius - 1.5f || Math.abs(dz + 0.5f) > radius - 1.5f) ? 23 : 16)
                                : 22;
                        // The top layer is only a rim.
                        if (by == top && !(Math.abs(dx + 0.5f) > radius - 1.5f || Math.abs(dz + 0.5f) > radius - 1.5f))
                            continue;
                        game.world.setBlock(bx + dx, by, bz + dz, (byte) type);
                    }
                }
            }
        }
        // Enables tower collapse feedback in playIntro from now on.
        headsDirty = true;
    }

    /**
     * Rejects a spot if the block 1.2 above the base is solid or any of 72 probes is solid. The
     * probes cover 12 directions at distances 3 and 8, at heights 1, 5 and 9 above the perch level
     * 14 up.
     */
    private boolean isSpotClear(float x, float y, float z) {
        World world = game.world;
        if (world.isSolid(x, y + 1.2f, z)) return false;
        float top = y + 14f;
        for (int i = 0; i < 12; i++) {
            double angle = i * Math.PI / 6.0;
            for (float dist = 3f; dist <= 8f; dist += 5f)
                for (float height = 1f; height <= 9f; height += 4f)
                    if (world.isSolid(x + (float) Math.cos(angle) * dist, top + height, z + (float) Math.sin(angle) * dist))
                        return false;
        }
        return true;
    }

    /**
     * Perch point on top of a tower.
     */
    private Vector3f headPosition(int head, Vector3f out) {
        return out.set(headPositions[head]).add(0f, 14f, 0f);
    }

    /**
     * Point on the arena circle that the boss circles in flight, with a gentle
     * vertical bob.
     */
    private Vector3f computeHoverPoint(Vector3f out) {
        // Circles at 0.55 of the arena radius, 24 above the floor with both wings and 15
        // otherwise, bobbing by up to 2 as heading changes (three bobs per lap).
        World world = game.world;
        float radius = world.arenaRadius * 0.55f;
        float altitude = countAliveHeads() == 2 ? 24f : 15f;
        float x = world.centerX + (float) Math.cos(heading) * radius;
        float z = world.centerZ + (float) Math.sin(heading) * radius;
        float y = world.arenaFloor + altitude + (float) Math.sin(heading * 3f) * 2f;
        return out.set(x, settleHeight(x, y, z, 9f), z);
    }

    /**
     * If ground found from 14 above y lies higher than y minus reach, the result is lifted to
     * reach above that ground; otherwise y is kept. For example, with y 30 and reach 9, ground at
     * 25 gives 34 and ground at 10 leaves 30.
     */
    private float settleHeight(float x, float y, float z, float reach) {
        float minY = game.world.groundHeight(x, y + HEAD_HOVER_HEIGHT, z);
        return minY > y - reach ? minY + reach : y;
    }

    /**
     * Zeroing attackTimer makes the first damage tick of STRAFE, HOVER and BREATH fire on their
     * first eligible update.
     */
    private void setPhase(Phase phase) {
        this.phase = phase;
        stateTime = 0f;
        attackTimer = 0f;
    }

    @Override
    void update(float dt) {
        if (!active) return;
        // stateTime and the cooldowns advance once per update regardless of phase.
        stateTime += dt;
        flyTimer -= dt;
        breathCooldown -= dt;
        // Movement inputs are set fresh each tick by the GROUND state.
        moveSpeed = 0f;
        velX = velZ = 0f;
        for (int i = 0; i < HEAD_COUNT; i++)
            headHitTimer[i] = Math.max(0f, headHitTimer[i] - dt);

        // May be null with no players; every phase that uses it checks first.
        Game.TrackedEntity target = game.nearestPlayer(position);
        // Snapshot used after the switch to limit vertical speed and to turn yaw toward the
        // horizontal motion.
        Vector3f oldPos = new Vector3f(position);
        switch (phase) {
            case ARRIVE -> {
                // Eases toward the hover point at rate 1.2 per second and switches to FLY after
                // 3.2 s.
                Vector3f hoverPos = computeHoverPoint(new Vector3f());
                position.lerp(hoverPos, Math.min(1f, dt * 1.2f));
                if (stateTime > ARRIVE_TIME) setPhase(Phase.FLY);
            }
            case FLY -> {
                // Circles at 0.32 rad/s with both wings and 0.24 otherwise, making one attack
                // decision every 4.5 s once a target exists.
                flyPhaseTimer += dt;
                heading += dt * (countAliveHeads() == 2 ? 0.32f : 0.24f);
                position.lerp(computeHoverPoint(new Vector3f()), Math.min(1f, dt * 1.3f));
                if (flyPhaseTimer > 4.5f && target != null) {
                    flyPhaseTimer = 0f;
                    int nearestHead = nearestHead(target);
                    flyCount++;
                    // Priority is perch first, if a tower stands and flyTimer has run out, then
                    // hover on even decision counts with both wings, then strafe. For example,
                    // decision 2 with both wings and flyTimer still positive chooses hover.
                    if (nearestHead >= 0 && flyTimer <= 0f) {
                        perchedHead = nearestHead;
                        perchOrigin.set(position);
                        setPhase(Phase.PERCH_FLY);
                    } else if (flyCount % 2 == 0 && countAliveHeads() == 2) {
                        startPerch(target);
                    } else {
                        // The strafe line is 34 long, centred 1.6 below the target's position and
                        // running along the horizontal line from the boss through the target; each
                        // end drops to the floor, falling back to the centre height.
                        Vector3f center = new Vector3f(target.getPosition()).add(0f, -1.6f, 0f);
                        Vector3f direction = new Vector3f(center).sub(position).setComponent(1, 0f);
                        // Guards normalize when the boss is straight above the target by picking
                        // the +X axis.
                        if (direction.lengthSquared() < 0.001f) direction.set(1f, 0f, 0f);
                        direction.normalize();
                        strafeStart.set(center).fma(-17f, direction);
                        strafeEnd.set(center).fma(17f, direction);
                        strafeStart.y = floorHeight(strafeStart, center.y);
                        strafeEnd.y = floorHeight(strafeEnd, center.y);
                        setPhase(Phase.STRAFE_WIND);
                        attackCount++;
                    }
                }
            }
            case STRAFE_WIND -> {
                // Lines up 9 above the strafe start and 3 further back along the line, kept at
                // least 6 above ground.
                Vector3f windup = new Vector3f(strafeStart).add(0f, 9f, 0f).fma(-3f, getStrafeDirection());
                windup.y = settleHeight(windup.x, windup.y, windup.z, 6f);
                position.lerp(windup, Math.min(1f, dt * 1.6f));
                if (stateTime > STRAFE_WIND_TIME) {
                    setPhase(Phase.STRAFE);
                    // Stores the remaining gap less the 7 lift so the first STRAFE position equals
                    // the current one: at frac 0 the formula gives strafeStart plus 7 up plus this
                    // offset.
                    strafeOffset.set(position).sub(strafeStart).sub(0f, 7f, 0f);
                }
            }
            case STRAFE -> {
                float frac = Math.min(1f, stateTime / STRAFE_TIME);
                // Runs from start to end in 1.7 s, climbing from 7 to 11 above the line, while the
                // windup offset is weighted by 1 minus smoothstep of frac/0.3.
                position.set(strafeStart).lerp(strafeEnd, frac).add(0f, 7f + 4f * frac, 0f)
                        .fma(1f - smoothstep(frac / 0.3f), strafeOffset);
                // The flame point reaches the line start at frac 0.05 and its end at 0.95, so it
                // leads and trails the body slightly.
                strafePoint(frac, strafeAim);
                if ((attackTimer -= dt) <= 0f) {
                    // With a 0.12 s spacing the 1.7 s run gives about fifteen damage ticks.
                    attackTimer = 0.12f;
                    hitArea(strafeAim, 3.4f, 11f);
                }
                if (stateTime > STRAFE_TIME) {
                    setPhase(Phase.FLY);
                    // Recomputes the circling angle from where the strafe ended so FLY resumes
                    // from there instead of pulling back across the arena.
                    heading = (float) Math.atan2(position.z - game.world.centerZ, position.x - game.world.centerX);
                }
            }
            case PERCH_FLY -> {
                float frac = Math.min(1f, stateTime / PERCH_TIME);
                Vector3f perchPos = headPosition(perchedHead, new Vector3f());
                // 85 percent of the glide is covered in the first 70 percent of the time, the rest
                // eased in the final 30 percent.
                float pull = frac < 0.7f ? smoothstep(frac / 0.7f) * 0.85f :
                        0.85f + 0.15f * smoothstep((frac - 0.7f) / 0.3f);
                // Adds an arc of 6 times frac times (1 - frac) times 2, peaking at 1.5 at the
                // halfway point.
                position.set(perchOrigin).lerp(perchPos, pull).add(0f, 6f * frac * (1f - frac) * 4f * 0.5f, 0f);
                // A tower destroyed mid-glide drops the boss instead of letting it land.
                if (headAlive[perchedHead] <= 0f) {
                    enterFallen();
                } else if (frac >= 1f) {
                    setPhase(Phase.PERCHED);
                    // The first fireball comes 1 s after landing.
                    perchTimer = 1.0f;
                }
            }
            case PERCHED -> {
                // Pinned to the perch point, 14 above the tower base, every update.
                headPosition(perchedHead, position);
                // If no ground lies within 1.5 below the perch point, the tower's health is zeroed
                // directly, without the debris and score of destroyHead.
                if (game.world.groundHeight(position.x, position.y + 0.4f, position.z) < position.y - 1.5f
                        && headAlive[perchedHead] > 0f)
                    headAlive[perchedHead] = 0f;
                if (target != null) aimAt(target.getPosition(), dt, 2f);
                if ((perchTimer -= dt) <= 0f && target != null) {
                    // Fires faster once the body is below 40%.
                    perchTimer = getHeadRatio(0) < 0.4f ? 0.9f : 1.3f;
                    fireAt(target);
                }
                if (headAlive[perchedHead] <= 0f) enterFallen();
                else if (stateTime > PERCHED_TIME) {
                    setPhase(Phase.TAKEOFF);
                    perchOrigin.set(position);
                    flyTimer = 12f;
                }
            }
            case FALLEN -> {
                // Landing height is the terrain floor, or the bossAi AI's estimate when near the
                // floor or when the estimate is higher. It is never above the current height.
                float limit = floorHeight(position, position.y);
                float trust = bossAi.probeGroundHeight(position.x, position.z, position.y);
                if (position.y - limit < 1.5f || trust > limit) limit = Math.max(limit, Math.min(trust, position.y));
                // Falls under gravity of 30 per second squared, capped at 20 down, and never below
                // the landing height.
                if (position.y > limit + 0.05f) {
                    fallVelocity.y = Math.max(fallVelocity.y - 30f * dt, -20f);
                    bossAi.tickStationary(dt);
                    position.y = Math.max(limit, position.y + fallVelocity.y * dt);
                    if (position.y <= limit) {
                        fallVelocity.y = 0f;
                        // On touchdown the slam hits nearby entities, and the counter lets every
                        // peer play the crash feedback once.
                        slamDamage(position, 7f, 25f, 12f, 8f, 124);
                        limbBreakCount++;
                    }
                } else bossAi.tickPassive(dt);
                if (stateTime > FALLEN_TIME) {
                    // With a wing left it flies again; with none it walks, and the shown phases
                    // only switch between GROUND and BREATH after that.
                    if (countAliveHeads() > 0) {
                        setPhase(Phase.TAKEOFF);
                        perchOrigin.set(position);
                    } else setPhase(Phase.GROUND);
                }
            }
            case TAKEOFF -> {
                // Recomputing heading each update makes the takeoff target the nearest point of
                // the circle.
                heading = (float) Math.atan2(position.z - game.world.centerZ, position.x - game.world.centerX);
                // Progress stays 0 during the 0.4 s delay, then runs to 1 over 2 s, so the phase
                // ends at 2.4 s.
                float progress = Math.clamp((stateTime - TAKEOFF_DELAY) / 2f, 0f, 1f);
                Vector3f destination = computeHoverPoint(new Vector3f());
                float verticalProgress = smoothstep(progress);
                // Horizontal travel only starts once progress passes 0.45; at stateTime 1.5,
                // progress is 0.55 and horizontal input is about 0.18 before smoothstep.
                float horizontalProgress = smoothstep(Math.max(0f, (progress - 0.45f) / 0.55f));
                bossAi.tickPassive(dt);
                // Runs once, on the update that crosses the delay, clearing room overhead if
                // bossAi reports the boss boxed in.
                if (stateTime >= TAKEOFF_DELAY && stateTime - dt < TAKEOFF_DELAY && bossAi.isBlockedAround())
                    bossAi.carveAbove(12f);
                // After 0.7 s the climb target never drops below 2.5 above the ground probed from
                // 3 up.
                float verticalTarget = Math.max(perchOrigin.y + (destination.y - perchOrigin.y) * verticalProgress,
                        stateTime > 0.70000005f ? game.world.groundHeight(position.x, position.y + 3f, position.z) + 2.5f : -1e3f);
                // Vertical movement is limited to 20 per second, while horizontal follows the
                // eased path exactly.
                position.set(perchOrigin.x + (destination.x - perchOrigin.x) * horizontalProgress,
                        position.y + Math.clamp(verticalTarget - position.y, -20f * dt, 20f * dt),
                        perchOrigin.z + (destination.z - perchOrigin.z) * horizontalProgress);
                if (stateTime >= TAKEOFF_TIME) {
                    setPhase(Phase.FLY);
                    perchedHead = -1;
                }
            }
            case GROUND -> {
                // With no target, velX and velZ stay 0 and bossAi.tick below still runs with no
                // input.
                if (target == null) break;
                Vector3f targetPos = target.getPosition();
                // Horizontal distance only, so height differences do not stop the walk or the
                // breath.
                float dist = (float) Math.hypot(targetPos.x - position.x, targetPos.z - position.z);
                // Turns at rate 1.2 toward playerCenter() when randomChance(0.8f) holds, and
                // toward the target's position otherwise.
                aimAt(randomChance(0.8f) ? playerCenter() : targetPos, dt, 1.2f);
                // Walks at 3.5 only beyond 10 away; closer in it stands and turns.
                moveSpeed = dist > 10f ? 3.5f : 0f;
                Vector3f direction = getStrafeDirection();
                // velX and velZ are this tick's displacement, speed times dt, passed to
                // bossAi.tick after the switch.
                velX = direction.x * moveSpeed * dt;
                velZ = direction.z * moveSpeed * dt;
                // Breathes only when the bossAi AI is not boxed in.
                if (dist < 15f && breathCooldown <= 0f && !bossAi.isBlockedAround()) {
                    setPhase(Phase.BREATH);
                    // The cooldown starts when the breath begins, so with the 2.6 s breath only
                    // about 0.9 s remains once it returns to GROUND.
                    breathCooldown = 3.5f;
                    attackCount++;
                }
            }
            case BREATH -> {
                // Tracks the target for the first 0.77 s, then holds its facing so the cone can be
                // dodged.
                if (target != null && stateTime < 0.77f) aimAt(target.getPosition(), dt, 1.5f);
                if (stateTime > BREATH_START && (attackTimer -= dt) <= 0f) {
                    attackTimer = 0.15f;
                    // The ground breath only reaches the cone in front of it.
                    Vector3f breath = getStrafeDirection();
                    game.attackType = 'B';
                    game.attackerId = -1;
                    game.caster = null;
                    for (Game.TrackedEntity entity : game.trackedEntities) {
                        Vector3f toEntity = new Vector3f(entity.getPosition()).sub(position).setComponent(1, 0f);
                        float dist = toEntity.length();
                        if (dist > BREATH_RANGE || dist < 0.001f) continue;
                        // A dot product of at least 0.82 keeps targets within about 35 degrees of
                        // the facing; the division by dist is guarded by the skip above.
                        if (toEntity.div(dist).dot(breath) < 0.82f) continue;
                        game.hitCause = 124;
                        // Knockback is 5 along the facing plus 3 up; hitCause is set just for this
                        // call and restored to -1 afterwards.
                        game.combat.applyDamageTo(entity.getId(), 10f, new Vector3f(breath).mul(5f).add(0f, 3f, 0f), -1, position);
                        game.hitCause = -1;
                    }
                }
                if (stateTime > BREATH_END) setPhase(Phase.GROUND);
            }
            case HOVER -> {
                // Climb to the hover point, then sweep the flame along the strafe line.
                position.lerp(perchOrigin, Math.min(1f, dt * (stateTime < HOVER_START ? 1.7f : 3f)));
                // Faces the middle of the sweep line throughout.
                aimAt(new Vector3f(strafeStart).add(strafeEnd).mul(0.5f), dt, 2.2f);
                float sweep = stateTime - HOVER_START - HOVER_WINDUP;
                if (sweep > 0f && sweep < HOVER_DURATION) {
                    // Dividing by 2 maps the 2 s sweep onto strafePoint's 0 to 1 range.
                    strafePoint(sweep / 2f, strafeAim);
                    if ((attackTimer -= dt) <= 0f) {
                        attackTimer = 0.12f;
                        hitArea(strafeAim, 3.2f, 10f);
                    }
                }
                // Leaves 0.6 s after the flame stops and resumes circling from the current angle.
                if (sweep > 2.6f) {
                    setPhase(Phase.FLY);
                    heading = (float) Math.atan2(position.z - game.world.centerZ, position.x - game.world.centerX);
                }
            }
        }
        // Walking phases move through the bossAi AI, and stagger and end phases only tick it
        // passively. Every other phase sets position directly above.
        if (phase == Phase.GROUND || phase == Phase.BREATH) bossAi.tick(velX, velZ, dt);
        else if (phase == Phase.STAGGER || phase == Phase.FINISHER || phase == Phase.DYING) bossAi.tickPassive(dt);

        // Limits vertical speed to 20 per second for airborne phases that set position freely;
        // STRAFE and PERCH_FLY are handled by groundOffset, and TAKEOFF limits itself.
        if (isAirborne() && !isStrafing() && phase != Phase.TAKEOFF)
            position.y = oldPos.y + Math.clamp(position.y - oldPos.y, -20f * dt, 20f * dt);

        float groundY = game.world.groundHeight(position.x, position.y + 3f, position.z);
        if (isStrafing()) {
            // After 1.65 s of the perch glide (75 percent of 2.2 s) the lift target is 0 and it
            // may drop at 12 per second, so the boss settles onto the tower.
            boolean skim = phase == Phase.PERCH_FLY && stateTime > 1.6500001f;
            // Otherwise the lift keeps the body at least 2.5 above ground, rising up to 10 per
            // second and falling back at 5.
            float targetLift = skim ? 0f : Math.max(0f, groundY + 2.5f - position.y);
            groundOffset += Math.clamp(targetLift - groundOffset, (skim ? -12f : -5f) * dt, 10f * dt);
            // STRAFE and PERCH_FLY rebuild position from their start point each update, so adding
            // groundOffset here does not compound.
            position.y += groundOffset;
        } else {
            groundOffset = 0f;
            if (isAirborne() && phase != Phase.TAKEOFF)
                position.y += Math.clamp(groundY + 2.5f - position.y, 0f, 10f * dt);
        }
        if (isAirborne() || phase == Phase.GROUND) {
            Vector3f movement = new Vector3f(position).sub(oldPos).setComponent(1, 0f);
            if (movement.lengthSquared() > 1e-5f && phase != Phase.HOVER
                    && !(phase == Phase.TAKEOFF && stateTime < 0.4f)) {
                // IEEEremainder wraps the difference into -pi to pi so the turn takes the short
                // way: from 3.0 to -3.0 it turns by about +0.28, not -6.
                float delta = (float) Math.IEEEremainder((float) Math.atan2(movement.x, -movement.z) - yaw,
                        6.283185307179586);
                // Turns at most 2.5 rad per second; HOVER and the first 0.4 s of takeoff are
                // skipped above so the facing set there is kept.
                yaw += Math.clamp(delta, -2.5f * dt, 2.5f * dt);
            }
        }
        // Step animation follows the actual move speed while walking.
        stepSpeed = phase == Phase.GROUND ? moveSpeed * Math.min(1f, bossAi.moveScale) : 0f;
        // tick eases toward this during cutscenes.
        prevPosition.set(position);
    }

    private boolean isStrafing() {
        // PERCH_FLY counts as strafing so the glide uses the same eased ground lift as the flame
        // run.
        return phase == Phase.STRAFE || phase == Phase.PERCH_FLY;
    }

    /**
     * Sets up a hover attack: a sideways flame sweep across the target from a
     * raised point behind it.
     */
    private void startPerch(Game.TrackedEntity target) {
        Vector3f center = new Vector3f(target.getPosition()).add(0f, -1.6f, 0f);
        Vector3f direction = new Vector3f(center).sub(position).setComponent(1, 0f);
        if (direction.lengthSquared() < 0.001f) direction.set(1f, 0f, 0f);
        direction.normalize();
        // The sweep line is 16 long, crossing the target sideways to the boss's approach.
        Vector3f side = new Vector3f(-direction.z, 0f, direction.x);
        strafeStart.set(center).fma(-8f, side);
        strafeEnd.set(center).fma(8f, side);
        strafeStart.y = floorHeight(strafeStart, center.y);
        strafeEnd.y = floorHeight(strafeEnd, center.y);
        // The hover point is 13 back toward the boss from the target and 12 up, lifted by
        // settleHeight if terrain is close below.
        perchOrigin.set(center).fma(-13f, direction).add(0f, 12f, 0f);
        perchOrigin.y = settleHeight(perchOrigin.x, perchOrigin.y, perchOrigin.z, 9f);
        setPhase(Phase.HOVER);
    }

    /**
     * Horizontal facing: along the strafe line while strafing, else from the yaw.
     */
    private Vector3f getStrafeDirection() {
        if (phase != Phase.STRAFE_WIND && phase != Phase.STRAFE) {
            // Facing vector from yaw: yaw 0 gives -Z and pi/2 gives +X. A new vector is returned
            // each call, so callers may change it.
            return new Vector3f((float) Math.sin(yaw), 0f, -(float) Math.cos(yaw));
        }
        Vector3f direction = new Vector3f(strafeEnd).sub(strafeStart).setComponent(1, 0f);
        // A zero-length strafe line falls back to +X instead of normalizing to NaN.
        return direction.lengthSquared() < 1e-4f ? direction.set(1f, 0f, 0f) : direction.normalize();
    }

    /**
     * Ground height beneath a position; with no ground found it is the given
     * fallback, or 0 while the terrain is not ready.
     */
    private float floorHeight(Vector3f pos, float minimumY) {
        // Values below -100 mean no ground was found.
        float groundY = game.world.groundHeight(pos.x, pos.y + 2f, pos.z);
        if (groundY < -100f && !game.world.ready) return 0f;
        return groundY < -100f ? minimumY : groundY;
    }

    private Vector3f strafePoint(float fraction, Vector3f out) {
        // Maps fraction 0.05..0.95 onto the line and clamps outside it: 0.5 stays 0.5 and 0.95
        // gives the line end.
        float clamped = Math.clamp((fraction - 0.05f) / 0.9f, 0f, 1f);
        return out.set(strafeStart).lerp(strafeEnd, clamped);
    }

    /**
     * Progress of the hover flame sweep.
     */
    private float getBreathRamp() {
        // 0 until 2.1 s into HOVER, then 1 at 4.1 s, matching the damage window in update.
        return Math.clamp((stateTime - HOVER_START - HOVER_WINDUP) / 2f, 0f, 1f);
    }

    private boolean isHovering() {
        float fidget = stateTime - HOVER_START - HOVER_WINDUP;
        // True only during the 2 s flame window; neck aim, particles and glow use it to follow the
        // sweep.
        return phase == Phase.HOVER && fidget > 0f && fidget < HOVER_DURATION;
    }

    /**
     * Index of the standing tower nearest to the target, or -1.
     */
    private int nearestHead(Game.TrackedEntity target) {
        // Compares distances from each tower base to the target; ties keep the lower index, and -1
        // means no tower stands.
        int best = -1;
        float bestDist2 = Float.MAX_VALUE;
        for (int i = 0; i < HEAD_COUNT; i++) {
            if (headAlive[i] <= 0f) continue;
            float dist = headPositions[i].distance(target.getPosition());
            if (dist < bestDist2) {
                bestDist2 = dist;
                best = i;
            }
        }
        return best;
    }

    private void hitArea(Vector3f center, float radius, float damage) {
        game.attackType = 'B';
        game.attackerId = -1;
        game.caster = null;
        for (Game.TrackedEntity entity : game.trackedEntities) {
            // Tests a point 1.6 below each entity's position, with 1.2 added to the radius.
            if (new Vector3f(entity.getPosition()).add(0f, -1.6f, 0f).distance(center) > radius + 1.2f) continue;
            game.hitCause = 124;
            // Knockback is straight up at 4, and damage is attributed to the hit centre.
            game.combat.applyDamageTo(entity.getId(), damage, new Vector3f(0f, 4f, 0f), -1, center);
            game.hitCause = -1;
        }
    }

    private void fireAt(Game.TrackedEntity target) {
        Vector3f mouth = new Vector3f(breathOrigin);
        // Before the first pose breathOrigin can still be near the origin, so the fireball starts
        // 4 above the body instead.
        if (mouth.lengthSquared() < 1f) mouth.set(position).add(0f, 4f, 0f);
        // Aims 0.8 below the target's position, nudged 0.4 along its look direction, at a speed of
        // 26.
        Vector3f targetPoint = new Vector3f(target.getPosition()).add(0f, -0.8f, 0f)
                .fma(0.4f, target.getLookDir());
        Vector3f velocity = new Vector3f(targetPoint).sub(mouth).normalize(26f);
        Projectile fireball = new Projectile(2, false, mouth, velocity, 20f, 5f);
        fireball.hits = 124;
        game.projectiles.add(fireball);
        // The counter change makes playIntro play the fireball sound on every peer.
        fireballCount++;
    }

    private void enterFallen() {
        fallVelocity.zero();
        // Starts the fall from rest so no upward speed carries over from flight.
        bossAi.verticalSpeed = 0f;
        setPhase(Phase.FALLEN);
    }


    private void destroyHead(int head) {
        headAlive[head] = 0f;
        Vector3f death = new Vector3f(headPositions[head]).add(0f, 1.9f, 0f);
        // Score for a tower is 400 times max(1, varietyCount): with varietyCount 3 it is 1200.
        game.debris.spawn(death, 1.9f, 2);
        game.debris.spawn(death, death, 3.0f, 10.0f, null, 50);
        if (game.hasFx())
            game.debris.spawn(death, death, 3.0f, 10.0f, 0f, 0f, 0f, 50);
        game.score += 400 * Math.max(1, game.varietyCount);
    }

    @Override
    boolean tryAbility(int part, float amount, boolean consumeHyper) {
        // Returns false when the hit is refused, during the arrival, finisher and dying phases and
        // while invulnerable or in a cutscene.
        if (!active || game.inCutscene() || game.bossInvulnerable
                || phase == Phase.ARRIVE || phase == Phase.FINISHER || phase == Phase.DYING) return false;
        if (part >= HEAD_COUNT) {
            // Parts from 3 on are the perch towers, each with its own health.
            int tower = part - HEAD_COUNT;
            if (tower > 2 || headAlive[tower] <= 0f) return false;
            headAlive[tower] -= scaleDamage(amount, false);
            if (headAlive[tower] <= 0f) destroyHead(tower);
            return true;
        }
        float damage = scaleDamage(amount, consumeHyper);
        // Takes extra damage while down after a fall.
        if (phase == Phase.FALLEN) damage *= 1.5f;
        // Hits on a broken wing count against the body.
        if (part == LIMB_HEAD || !isHeadAlive(part)) part = LIMB_HEAD;
        if (part != LIMB_HEAD) {
            // Wing hits also cost the body a quarter: 100 on a wing takes 100 from it and 25 from
            // the body.
            headHealth[part] -= damage;
            headHealth[LIMB_HEAD] -= damage * 0.25f;
            if (headHealth[part] <= 0f) {
                headHealth[part] = 0f;
                // Score for a wing is 500 times max(1, varietyCount).
                game.score += 500 * Math.max(1, game.varietyCount);
                // With both wings gone it drops out of the sky.
                if (countAliveHeads() == 0 && isAirborne()) enterFallen();
            }
        } else headHealth[LIMB_HEAD] -= damage;
        // Flashes the part that actually took the damage, so a redirected hit on a broken wing
        // flashes the body.
        headHitTimer[part] = 0.1f;
        // The body cannot drop below 15 percent of its max, or 2 percent while already staggered:
        // with 6500 max that is 975 and then 130. Reaching the floor starts STAGGER.
        float staggerFloor = headMaxHealth[LIMB_HEAD] * (phase == Phase.STAGGER ? 0.02f : 0.15f);
        if (headHealth[LIMB_HEAD] <= staggerFloor) {
            headHealth[LIMB_HEAD] = staggerFloor;
            if (phase != Phase.STAGGER) setPhase(Phase.STAGGER);
        }
        return true;
    }

    /**
     * Breaks both wings at once and knocks the boss out of the air.
     */
    void tryWingBreak() {
        // Only works in the air; both wings drop to zero at once without the per-wing score.
        if (!active || game.inCutscene() || !isAirborne()) return;
        headHealth[LIMB_LEFT] = headHealth[LIMB_RIGHT] = 0f;
        enterFallen();
    }

    @Override
    int getState() {
        // Network state: 0 during ARRIVE, 2 to 4 for the stagger and end phases, and 1 for every
        // other phase.
        return switch (phase) {
            case STAGGER -> 2;
            case FINISHER -> 3;
            case DYING -> 4;
            case ARRIVE -> 0;
            default -> 1;
        };
    }

    @Override
    void setState(int net) {
        // Any state other than 2 to 4, including 0, maps to FLY.
        Phase target = switch (net) {
            case 2 -> Phase.STAGGER;
            case 3 -> Phase.FINISHER;
            case 4 -> Phase.DYING;
            default -> Phase.FLY;
        };
        // Entering stagger caps body health at the 15 percent floor so later hits act on the
        // stagger floor.
        if (net == 2) headHealth[LIMB_HEAD] = Math.min(headHealth[LIMB_HEAD], headMaxHealth[LIMB_HEAD] * 0.15f);
        if (net == 3 || net == 4) position.y = floorHeight(position, position.y);
        // Only a real change calls setPhase, so repeating the current state does not restart its
        // timers.
        if (target != phase) setPhase(target);
    }

    @Override
    float getHealthRatio() {
        return getHeadRatio(LIMB_HEAD);
    }

    @Override
    int getTier() {
        return 5;
    }

    @Override
    float getPartHealthRatio(int head) {
        // Slots 0 and 1 are the wings; 2 to 4 are towers measured against the unscaled 900, so a
        // 1440-health tower shows full until it drops below 900.
        return head < 2 ? getHeadRatio(1 + head) : Math.clamp(headAlive[head - 2] / HEAD_MAX_HEALTH, 0f, 1f);
    }

    @Override
    Vector3f getAimPoint(Vector3f out) {
        return getChestPoint(out);
    }

    @Override
    Vector3f getTopPoint(Vector3f out) {
        // Slightly above the first neck joint.
        return out.set(neckPoints[0]).add(0f, 0.9f, 0f);
    }

    @Override
    float getBossScale() {
        return 8f;
    }

    @Override
    int getBodyColor() {
        return CORE_COLOR;
    }

    @Override
    int getAccentColor() {
        return BODY_COLOR;
    }

    @Override
    void writeState(PacketWriter buffer) {
        // writeBaseState receives the phase ordinal, and readState reads it back through
        // readBaseState.
        writeBaseState(buffer, phase.ordinal());
        for (int i = 0; i < HEAD_COUNT; i++)
            buffer.writeShort(headHealth[i] <= 0f ? 0 : Math.max(1, (int) (getHeadRatio(i) * 30000f)));
        for (int i = 0; i < HEAD_COUNT; i++) {
            // Tower health is truncated to a whole number, and negative values are sent as 0.
            buffer.writeVector3f(headPositions[i]).writeShort(Math.max(0, (int) headAlive[i]));
        }
        // The counters are written as bytes and wrap at 256; readState reads these fields in this
        // same order.
        buffer.writeByte(perchedHead).writeVector3f(strafeStart)
                .writeByte(attackCount).writeByte(fireballCount).writeByte(limbBreakCount);
    }

    @Override
    void readState(PacketReader buffer, boolean resetTable) {
        // A table reset forces the next tick to rebuild pose, tail and leg rig and to replay the
        // intro banner.
        if (resetTable) {
            introPlayed = false;
            needsTailReset = true;
            needsReset = true;
            legRig = null;
        }
        // Ordinals past the end clamp to the last phase.
        phase = Phase.values()[Math.min(readBaseState(buffer, resetTable), Phase.values().length - 1)];
        for (int i = 0; i < HEAD_COUNT; i++) {
            // Health becomes a 0 to 1 ratio with max 1: a short of 15000 reads as 0.5.
            headHealth[i] = buffer.readShort() / 30000f;
            headMaxHealth[i] = 1f;
        }
        for (int i = 0; i < HEAD_COUNT; i++) {
            buffer.readVector3fInto(headPositions[i]);
            headAlive[i] = buffer.readShort();
        }
        perchedHead = buffer.readByte();
        buffer.readVector3fInto(strafeStart);
        // Read unsigned, 0 to 255, and compared by their low 8 bits in playIntro.
        attackCount = buffer.readUnsignedByte();
        fireballCount = buffer.readUnsignedByte();
        limbBreakCount = buffer.readUnsignedByte();
        // Seeding the previous counters and flags from the received state keeps past events from
        // replaying their sounds and popups after a reset.
        if (resetTable) {
            prevAttackCount = attackCount;
            prevFireballCount = fireballCount;
            prevLimbBreakCount = limbBreakCount;
            for (int i = 0; i < HEAD_COUNT; i++) {
                limbBroken[i] = !isHeadAlive(i);
                headDown[i] = headAlive[i] <= 0f;
            }
        }
    }

    /**
     * Runs every tick on every peer: it shows the banner and roar once, then phase-change cues,
     * one-shot attack cues, counter-driven sounds, and wing-break and tower-fall feedback.
     */
    private void playIntro() {
        if (!introPlayed) {
            introPlayed = true;
            // Starting introPhase at the current phase avoids a transition cue on the first frame.
            introPhase = phase;
            game.bannerTitle = Localization.rawText(type.getNameKey());
            game.bannerSubtitle = Localization.rawText("banner.arrive.nidhogg");
            game.bannerTime = 3.2f;
            game.playSound(SoundEvent.BOSS_ROAR, position, 1.0f, 0.7f);
            for (int i = 0; i < HEAD_COUNT; i++) headDown[i] = headAlive[i] <= 0f;
            // Baselines so wings and towers already down at the intro do not trigger feedback.
            for (int i = 0; i < HEAD_COUNT; i++) limbPrevHealth[i] = getHeadRatio(i);
        }
        if (phase != introPhase) {
            if (phase == Phase.STAGGER || phase == Phase.FALLEN) {
                game.playSound(SoundEvent.BOSS_ROAR, mouthPos, 0.8f, 0.95f);
                emitRing(position, 1.5f, 80f);
            }
            if (phase == Phase.STRAFE_WIND || phase == Phase.BREATH || phase == Phase.HOVER)
                game.playSound(SoundEvent.BOSS_ROAR, mouthPos, 0.7f, 1.2f);
            if (phase == Phase.STRAFE)
                game.playSound(SoundEvent.FIRE_SWEEP, mouthPos, 1.0f, 0.6f);
            if (phase == Phase.PERCHED) {
                bodyBobSpring.addImpulse(1.1f);
                game.playSound(SoundEvent.BOSS_STEP, position, 1.0f, 0.8f);
                emitRing(position, 0.9f, 60f);
                game.particles.burst(position.x, position.y + 0.3f, position.z, 24, 6f, 1.2f, 0.5f, 0xE8E0D0, 0f, -1f);
            }
            if (phase == Phase.TAKEOFF)
                game.playSound(SoundEvent.BOSS_ROAR, mouthPos, 0.6f, 1.05f);
            introPhase = phase;
        }
        float fidget = stateTime - HOVER_START - HOVER_WINDUP;
        // Fires on the one frame in which the hover sweep start was crossed, using this frame's
        // delta.
        if (phase == Phase.HOVER && fidget >= 0f && (fidget - game.frameDelta) < 0f) {
            game.playSound(SoundEvent.FIRE_SWEEP, mouthPos, 1f, 0.65f);
        }
        if (phase == Phase.BREATH && stateTime >= BREATH_START && stateTime - game.frameDelta < BREATH_START) {
            game.playSound(SoundEvent.FIRE_SWEEP, mouthPos, 1f, 0.7f);
        }
        // Masked to 8 bits because the counters travel as bytes.
        if ((fireballCount & 0xFF) != (prevFireballCount & 0xFF))
            game.playSound(SoundEvent.FIREBALL, mouthPos, 1.0f, 0.7f);

        if ((limbBreakCount & 0xFF) != (prevLimbBreakCount & 0xFF)) playFallSound();
        prevAttackCount = attackCount;
        prevFireballCount = fireballCount;
        prevLimbBreakCount = limbBreakCount;
        // Wing-break feedback.
        for (int i = LIMB_LEFT; i < HEAD_COUNT; i++) {
            boolean broken = !isHeadAlive(i);
            if (broken && !limbBroken[i]) {
                Vector3f wingTip = wingWrists[i - 1];
                game.playSound(SoundEvent.LIMB_BREAK, wingTip, 1.0f, 1.1f);
                game.particles.burst(wingTip.x, wingTip.y, wingTip.z, 40, 10f, 1.2f, 0.35f, EMBER_COLOR, 0f, -3f);
                for (int fragment = 0; fragment < 8; fragment++) {
                    // Eight fragments spread sideways from -5.6 to +4.2 with a seed per wing and
                    // fragment.
                    game.debris.spawnPiece(wingTip.x, wingTip.y, wingTip.z, 0.8f,
                            (fragment - 4) * 1.4f, 3.0f, (fragment % 3 - 1) * 2.0f, -1, getRed(EMBER_COLOR), getGreen(EMBER_COLOR), getBlue(EMBER_COLOR),
                            0f, 91L * i + fragment);
                }
                if (game.canShowPopups())
                    game.showPopup(Localization.rawText("popup.wingBroken"), false);
            }
            limbBroken[i] = broken;
        }
        // Tower collapse feedback.
        for (int tower = 0; tower < HEAD_COUNT; tower++) {
            boolean destroyed = headAlive[tower] <= 0f;
            // Needs towers placed this session (headsDirty) or an active cutscene, so towers
            // zeroed before placement stay quiet.
            if (destroyed && !headDown[tower] && (headsDirty | game.inCutscene())) {
                Vector3f collapse = new Vector3f(headPositions[tower]).add(0f, 2f, 0f);
                game.playSound(SoundEvent.TOWER_CREAK, collapse, 1f, 0.9f);
                game.playSound(SoundEvent.LIMB_BREAK, collapse, 1f, 0.8f);
                game.particles.burst(collapse.x, collapse.y, collapse.z, 50, 10f, 1f, 0.3f, RUNE_COLOR, 1f, -2f);
                if (game.canShowPopups())
                    game.showPopup(Localization.rawText("popup.towerDown"), false);
            }
            // Updated every frame so the collapse cue fires only on the transition.
            headDown[tower] = destroyed;
        }
    }

    /**
     * Crash feedback: sound, ring, camera shake and a body bounce.
     */
    private void playFallSound() {
        game.playSound(SoundEvent.BOSS_FALL, position, 1.0f, 1.0f);
        emitRing(position, 2.5f, 80f);
        game.camera.shake(position, 1.0f, 2);
        bodyBobSpring.addImpulse(1.6f);
    }

    /**
     * Kicks the body or wing recoil springs on the frame a part loses health.
     */
    private void updateLimbVisuals() {
        for (int i = 0; i < HEAD_COUNT; i++) {
            float health = getHeadRatio(i);
            // A positive value is health lost since last frame; a rise, such as a heal or a sync,
            // gives no kick.
            float lost = limbPrevHealth[i] - health;
            limbPrevHealth[i] = health;
            if (lost <= 0.0005f || phase == Phase.DYING) continue;
            // Losing 2 percent gives strength 0.6; any loss above 0.0005 kicks with at least 0.12,
            // and 1 is the cap.
            float strength = Math.clamp(lost * 30f, 0.12f, 1f);
            if (i == 0) {
                // A body hit pushes the torso 0.55 times strength backward and 0.25 times strength
                // up.
                Vector3f kick = new Vector3f(headingDir).negate().normalize(0.55f * strength)
                        .add(0f, 0.25f * strength, 0f);
                shakeSpring.addImpulse(kick.x, kick.y, kick.z);
            } else legSprings[i - 1].addImpulse(0.35f * strength);
        }
    }

    @Override
    void tick(float dt) {
        if (!active) return;
        tickCooldowns(dt);
        // During cutscenes it eases toward the last position update stored, snapping if more than
        // 20 away (400 squared).
        if (game.inCutscene()) {
            position.lerp(prevPosition, Math.min(1f, dt * 7f));
            if (position.distanceSquared(prevPosition) > 400f) {
                position.set(prevPosition);
            }
            for (int i = 0; i < HEAD_COUNT; i++)
                headHitTimer[i] = Math.max(0f, headHitTimer[i] - dt);
        }
        // Must run first: the pose steps below read the smoothed velocity, heading and turn rate
        // it produces.
        updateHeading(dt);
        boolean airborne = isAirborne();
        float groundY = game.world.groundHeight(position.x, position.y + 1f, position.z);
        // Stunned means a stagger, fall or finisher while still more than 1.2 above ground.
        boolean stunned = (phase == Phase.STAGGER || phase == Phase.FALLEN || phase == Phase.FINISHER)
                && position.y > groundY + 1.2f;
        // Plays the crash feedback once when a stagger fall touches down.
        if (phase == Phase.STAGGER && wasStaggered && !stunned && !airborne) playFallSound();
        wasStaggered = stunned;
        updateWingPose(dt, airborne, stunned);
        updateBodyPose(dt, airborne, stunned);
        // Runs after posing so the sounds use this frame's mouth and wing positions.
        playIntro();
        bossAi.onStep(dt);
        updateLimbVisuals();
        pushOutOfBlocks();
        spawnAmbientEffects();
    }

    /**
     * Smooths the drawn heading toward the yaw and tracks the turn rate from the
     * actual travel.
     */
    private void updateHeading(float dt) {
        // A reset or zero dt snaps all smoothing to the current state and returns early, which
        // avoids dividing by zero dt below.
        if (needsReset || dt <= 0f) {
            prevBody.set(position);
            smoothVelocity.zero();
            yawAngle = yawTarget = yaw;
            yawRate = 0f;
            needsReset = false;
            firstPoseFrame = true;
            bodyLower = isAirborne() ? 0f : 1f;
            wingOpen = isAirborne() ? 0.8f : 0f;
            for (int i = 0; i < HEAD_COUNT; i++) limbPrevHealth[i] = getHeadRatio(i);
            return;
        }
        Vector3f velocity = new Vector3f(position).sub(prevBody).div(dt);
        prevBody.set(position);
        // Speeds above 60 per second (3600 squared) are treated as teleports and dropped.
        if (velocity.lengthSquared() > 3600f) velocity.zero();
        // Exponential smoothing at rate 5: at 60 frames per second each frame moves about 8
        // percent of the way.
        smoothVelocity.lerp(velocity, 1f - (float) Math.exp(-dt * 5f));
        // The drawn heading chases yaw the short way around at rate 10.
        yawAngle += (float) Math.IEEEremainder(yaw - yawAngle, 6.283185307179586) * (1f - (float) Math.exp(-dt * 10f));
        float travel = (float) Math.hypot(smoothVelocity.x, smoothVelocity.z);
        // Above 1.5 per second the travel direction sets the target heading; slower movement uses
        // the drawn heading so hovering does not jitter.
        float desired = travel > 1.5f ? (float) Math.atan2(smoothVelocity.x, -smoothVelocity.z) : yawAngle;
        float delta = (float) Math.IEEEremainder(desired - yawTarget, 6.283185307179586);
        // yawTarget is kept unwrapped and yawRate is the smoothed change per second, which feeds
        // banking and the leg rig's turn.
        yawTarget += delta;
        yawRate += (delta / dt - yawRate) * (1f - (float) Math.exp(-dt * 4f));
    }

    private void updateWingPose(float dt, boolean airborne, boolean shoeStunned) {
        // Targets default to an open, level flight pose; phase cases override some of them and the
        // result is eased below.
        float targetSpread = 0.85f, targetOpen = 0.85f, targetFold = 0f, targetGlide = 0f;
        float bodyTarget = airborne ? 0f : 1f, targetBreath = 0f, targetSlump = 0f;
        float speed = (float) Math.hypot(smoothVelocity.x, smoothVelocity.z);
        switch (phase) {
            case ARRIVE -> {
                targetSpread = 0.55f;
                targetOpen = 1f;
                targetGlide = stateTime > 1.9000001f ? 0.6f : 0f;
            }
            case FLY -> {
                // Here grounded means fewer than two wings. With both wings the boss periodically
                // folds into a dive when the slow sine passes 0.3, or while sinking faster than
                // 2.5.
                boolean grounded = countAliveHeads() < 2;
                targetSpread = grounded ? 0.85f : 0.6f;
                targetOpen = grounded ? 0.95f : 0.85f;
                if (!grounded && (Math.sin(game.gameTime * 0.42f + 1.3f) > 0.3f || smoothVelocity.y < -2.5f))
                    targetFold = 1f;
            }
            case STRAFE_WIND -> {
                targetSpread = 0.72f;
                targetOpen = 1f;
            }
            case STRAFE -> {
                // Wings fold for the flame run.
                targetFold = 1f;
                targetBreath = 0.6f;
            }
            case PERCH_FLY -> {
                // Past 62 percent of the glide the wings spread wider for the landing.
                float diving = stateTime / PERCH_TIME;
                targetSpread = diving > 0.62f ? 0.95f : 0.65f;
                targetOpen = diving > 0.62f ? 1.05f : 0.90f;
                targetGlide = smoothstep((diving - 0.55f) / 0.35f);
            }
            case FALLEN, STAGGER, FINISHER -> {
                // A stun in the air spreads the wings wide and tumbles; once down, the wings slump
                // flat instead.
                if (shoeStunned) {
                    targetSpread = 1.4f;
                    targetOpen = 0.5f;
                    bodyTarget = 0.35f;
                } else targetSlump = 1f;
            }
            case TAKEOFF -> {
                // During the first 0.4 s the body keeps the air pose, and the wings are held open
                // further below.
                if (stateTime < 0.4f) {
                    targetOpen = 0f;
                    bodyTarget = 0f;
                } else {
                    targetSpread = 0.9f;
                    targetOpen = 1.1f;
                }
            }
            case HOVER -> {
                targetSpread = 0.95f;
                targetOpen = 1f;
                targetGlide = 1f;
            }
        }
        // With both wings broken the body always lowers and the wings stay shut.
        if (countAliveHeads() == 0) {
            bodyTarget = 1f;
            targetOpen = 0f;
        }

        float response = 1f - (float) Math.exp(-dt * 3f), snap = 1f - (float) Math.exp(-dt * 6f);
        wingSpreadLevel += (targetSpread - wingSpreadLevel) * (1f - (float) Math.exp(-dt * 2f));
        wingOpen += (targetOpen - wingOpen) * response;
        wingFold += (targetFold - wingFold) * (1f - (float) Math.exp(-dt * 1.6f));
        glideAmount += (targetGlide - glideAmount) * response;
        // bodyLower rises at rate 3.5 and falls at 7, so the boss takes the flight pose faster
        // than it settles.
        bodyLower += (bodyTarget - bodyLower) * (1f - (float) Math.exp(-dt * (bodyTarget > bodyLower ? 3.5f : 7f)));
        breathAmount += (targetBreath - breathAmount) * snap;
        slumpAmount += (targetSlump - slumpAmount) * response;

        if (phase == Phase.TAKEOFF && stateTime < TAKEOFF_DELAY) {
            // During the takeoff delay the flap phase eases to the nearest whole cycle, where
            // wingFlapCurve is 1, the top of the stroke.
            flapPhase += (Math.round(flapPhase) - flapPhase) * snap;
            wingOpen = Math.max(wingOpen, 1f);
        } else if (airborne || shoeStunned) flapPhase += dt * wingSpreadLevel;
        // While stunned glideTime drives the tumble roll; otherwise it decays toward 0.
        glideTime = shoeStunned ? glideTime + dt * 2.2f : glideTime * (float) Math.exp(-dt * 4f);

        float pulse = wingFlapCurve(flapPhase);
        float beat = wingOpen * (1f - wingFold);
        // The wing-beat sound plays when the curve drops through 0.2 on the downstroke, if the
        // effective opening exceeds 0.25.
        if (airborne && lastFlapPhase > 0.2f && pulse <= 0.2f && beat > 0.25f)
            game.playSound(SoundEvent.WING_BEAT, position, 0.55f + 0.45f * Math.min(1f, beat),
                    0.9f + 0.1f * game.random.nextFloat());
        lastFlapPhase = pulse;
        // Banking grows with turn rate times speed (at least 4): a turn of 0.5 rad/s at speed 10
        // gives 0.225, clamped to 0.8.
        float targetRoll = airborne ? Math.clamp(yawRate * Math.max(4f, speed) * 0.045f, -0.8f, 0.8f) : 0f;
        if (shoeStunned) targetRoll = (float) Math.sin(glideTime) * 0.9f;
        float targetPitch = 0f;
        if (airborne) {
            // Pitch follows the climb angle at 70 percent, noses up with gliding and down while
            // breathing flame.
            targetPitch = (float) Math.atan2(smoothVelocity.y, Math.max(5f, speed)) * 0.7f
                    + glideAmount * 0.5f - breathAmount * 0.35f;
            if (phase == Phase.TAKEOFF) targetPitch += stateTime < 0.4f ? 0.1f : 0.35f;
            targetPitch = Math.clamp(targetPitch, -0.6f, 0.8f);
        } else if (shoeStunned) targetPitch = -0.35f;
        else if (bossAi.synced) targetPitch = 0.35f;
        wingYaw += (targetRoll - wingYaw) * (1f - (float) Math.exp(-dt * 2.5f));
        wingRoll += (targetPitch - wingRoll) * (1f - (float) Math.exp(-dt * 3f));
        // The bob spring target ramps to 1.3 over the first 0.28 s of takeoff, crouching the body
        // for the launch.
        float kick = phase == Phase.TAKEOFF && stateTime < TAKEOFF_DELAY
                ? 1.3f * smoothstep(stateTime / 0.28f) : 0f;
        bodyBobSpring.step(kick, dt);
    }

    /**
     * Wing stroke curve over one cycle: the first 42 percent runs from +1 to -1 by cosine, the
     * rest back to +1. At 0.21 and at 0.71 it is 0.
     */
    private static float wingFlapCurve(float phase) {
        float rel = phase - (float) Math.floor(phase);
        if (rel < FLAP_DUTY) return (float) Math.cos(rel / FLAP_DUTY * Math.PI);
        return (float) -Math.cos((rel - FLAP_DUTY) / (1f - FLAP_DUTY) * Math.PI);
    }

    /**
     * 0 during the downstroke and a sine hump peaking at 1 in the middle of the upstroke.
     */
    private static float wingGlideCurve(float phase) {
        float rel = phase - (float) Math.floor(phase);
        return rel < FLAP_DUTY ? 0f : (float) Math.sin((rel - FLAP_DUTY) / (1f - FLAP_DUTY) * Math.PI);
    }

    /**
     * Unit direction of a wing bone: with flap and tilt 0 it points along sideSign times bodyUp.
     * Flap swings it toward bodyForward and tilt toward bodyRight.
     */
    private Vector3f wingDirection(float sideSign, float flap, float tilt, Vector3f out) {
        float cosTilt = (float) Math.cos(tilt);
        return out.set(bodyUp).mul(sideSign * cosTilt * (float) Math.cos(flap))
                .fma((float) Math.sin(tilt), bodyRight)
                .fma(cosTilt * (float) Math.sin(flap), bodyForward).normalize();
    }

    private void updateBodyPose(float dt, boolean airborne, boolean shoeStunned) {
        // Here grounded means the stagger, finisher or fallen pose.
        boolean grounded = phase == Phase.STAGGER || phase == Phase.FINISHER || phase == Phase.FALLEN;
        boolean gliding = airborne || shoeStunned;
        headingDir.set((float) Math.sin(yawAngle), 0f, -(float) Math.cos(yawAngle));
        sideDir.set((float) Math.cos(yawAngle), 0f, (float) Math.sin(yawAngle));
        float cosR = (float) Math.cos(wingRoll), sinR = (float) Math.sin(wingRoll);
        float pitchCos = (float) Math.cos(wingYaw), pitchSin = (float) Math.sin(wingYaw);
        // bodyForward is the heading pitched by wingRoll toward world up, and side is world up
        // pitched the same way.
        bodyForward.set(headingDir).mul(cosR).fma(sinR, upVector);
        Vector3f side = new Vector3f(upVector).mul(cosR).fma(-sinR, headingDir);
        // bodyUp is sideDir rolled by wingYaw and bodyRight is the pitched up vector rolled the
        // same way, so every later offset follows the roll.
        bodyUp.set(sideDir).mul(pitchCos).fma(-pitchSin, side);
        bodyRight.set(side).mul(pitchCos).fma(pitchSin, sideDir);

        float open = wingOpen * (1f - wingFold);
        float cruise = wingFlapCurve(flapPhase);
        float bobTarget = gliding
                ? -0.38f * open * wingFlapCurve(flapPhase - 0.08f) + wingFold * 0.12f * (float) Math.sin(game.gameTime * 1.3f)
                : 0f;
        bodyBob += (bobTarget - bodyBob) * (1f - (float) Math.exp(-dt * 20f));
        // The torso sits 0 above the position while gliding, 1.2 when knocked down and 2.6 when
        // standing.
        float targetBodyHeight = gliding ? 0f : grounded ? 1.2f : 2.6f;
        bodyHeight += (targetBodyHeight - bodyHeight) * Math.min(1f, dt * 4f);
        float stepShake = 0f;
        if (!gliding && phase == Phase.GROUND && legRig != null && legRig.walking)
            stepShake = (float) Math.sin(stepCycle * Math.PI * 2.0);
        Vector3f cushion = shakeSpring.stepXyz(0f, 0f, 0f, dt);
        Vector3f neck = new Vector3f(position).fma(bodyBob, bodyRight).fma(knockback * 0.8f, knockbackDir).add(cushion);
        float desiredHeight = neck.y - position.y + bodyHeight - bodyBobSpring.value * 0.9f;
        // Moves at most 0.14 per frame so sudden pose changes do not snap the torso, except on the
        // first pose frame.
        heightOffset = firstPoseFrame ? desiredHeight : heightOffset + Math.clamp(desiredHeight - heightOffset, -0.14f, 0.14f);
        firstPoseFrame = false;
        neck.y = position.y + heightOffset;
        // The torso runs from 3.2 ahead to 3.4 behind the body point; neck, wings and front legs
        // hang off the first and tail and hind legs off the second.
        neckCenter.set(neck).fma(3.2f, bodyForward).fma(stepShake * 0.35f, bodyUp);
        headCenter.set(neck).fma(-3.4f, bodyForward).fma(-stepShake * 0.3f, bodyUp);

        // Wings and tail read the torso points just set; the legs must run before updateHitboxes
        // and render, which use legHips.
        updateWings(dt, open, cruise, gliding, grounded);
        updateNeck(dt, gliding, grounded);
        updateTail(dt, gliding, grounded);
        updateLegs(dt, gliding, shoeStunned);
        updateHitboxes();
    }

    /**
     * Poses both wings: the flight pose blended toward a folded pose; a broken
     * wing collapses to a stub.
     */
    private void updateWings(float dt, float open, float cruise, boolean gliding, boolean grounded) {
        float glide = wingGlideCurve(flapPhase) * open;
        Vector3f tempSide = new Vector3f();
        for (int side = 0; side < 2; side++) {
            float sideSign = side == 0 ? -1 : 1;
            boolean intact = isHeadAlive(1 + side);
            // Recoil from wing hits.
            float trail = legSprings[side].step(0f, dt);
            wingRoots[side].set(neckCenter).fma(sideSign * 1.35f, bodyUp).fma(0.85f, bodyRight).fma(-0.5f, bodyForward);
            // wristDrop and wristSweep combine stroke, glide and breath poses into the flap and
            // tilt angles for the wing bones.
            float wristDrop = 0.08f + open * 0.55f * cruise + glideAmount * 0.28f + wingFold * 0.05f + trail;
            float wristSweep = open * 0.12f * ((cruise > 0f ? 1 : 0) * (1f - wingGlideCurve(flapPhase)) * open) - glide * 0.08f + glideAmount * 0.3f - breathAmount * 0.5f;
            float footPull = 0.12f + glide * 0.85f + breathAmount * 0.4f + glideAmount * 0.08f;
            float dragSway = (wingFlapCurve(flapPhase - 0.08f) - cruise) * open * 0.35f;
            Vector3f shoulder = new Vector3f(wingRoots[side]);
            // Elbow lies WING_UPPER from the shoulder, and the wrist a further WING_LOWER along a
            // lagged, more swept direction.
            Vector3f elbow = new Vector3f(shoulder).add(wingDirection(sideSign, wristDrop, wristSweep, tempSide).mul(WING_UPPER));
            Vector3f wrist = new Vector3f(elbow)
                    .add(wingDirection(sideSign, wristDrop + dragSway * 0.5f - 0.03f, wristSweep - footPull * 1.15f + 0.12f, tempSide)
                            .mul(WING_LOWER));
            Vector3f[] finger = newVectors(4);
            // 1 on the downstroke and as low as 0.5 mid-upstroke, when the fingers bunch toward a
            // 0.45 sweep instead of fanning.
            float rigid = 1f - 0.5f * glide - breathAmount * 0.35f;
            for (int f = 0; f < 4; f++) {
                float fingerDrop = wristDrop + (wingFlapCurve(flapPhase - 0.12f - 0.04f * f) - cruise) * open * 0.35f
                        - 0.05f * f - glideAmount * 0.2f * (1f - f * 0.25f);
                float fingerSweep = wristSweep - footPull * 0.75f - FINGER_OFFSETS[f] * rigid - (1f - rigid) * 0.45f;
                finger[f].set(wrist)
                        .add(wingDirection(sideSign, fingerDrop, fingerSweep, tempSide).mul(FINGER_LENGTHS[f] * (1f - 0.12f * glide)));
            }
            // Folded pose, spread out flat while slumped on the ground.
            float slump = grounded ? slumpAmount : 0f;
            Vector3f outward = new Vector3f(bodyUp).mul(sideSign);
            Vector3f foldedElbow = new Vector3f(wingRoots[side]).fma(1.6f + 2.4f * slump, outward)
                    .add(0f, 2.4f - slump * 2.8f, 0f).fma(-0.8f, headingDir);
            Vector3f foldedWrist = new Vector3f(foldedElbow).fma(0.9f + 3.6f * slump, outward).add(0f, -0.7f, 0f)
                    .fma(1.8f - slump * 1.2f, headingDir);
            Vector3f[] foldedFingers = newVectors(4);
            for (int f = 0; f < 4; f++) {
                foldedFingers[f].set(foldedWrist).fma(0.5f + slump * (2.8f - 0.5f * f), outward)
                        .fma(-3.6f - 1.3f * f + slump * (1.4f - 0.3f * f), headingDir)
                        .add(0f, -1f - f * 0.35f + slump * 0.7f, 0f);
            }

            // On the ground the folded pose is used fully; in the air it is blended in by
            // bodyLower.
            float ride = gliding ? bodyLower : 1f;
            wingElbows[side].set(elbow).lerp(foldedElbow, ride);
            wingWrists[side].set(wrist).lerp(foldedWrist, ride);
            for (int f = 0; f < 4; f++) {
                fingerTips[side][f].set(finger[f]).lerp(foldedFingers[f], ride);
            }
            if (!gliding) {
                // Folded finger tips stay above the ground.
                for (int f = 0; f < 4; f++)
                    fingerTips[side][f].y = Math.max(fingerTips[side][f].y,
                            game.world.groundHeight(fingerTips[side][f].x, fingerTips[side][f].y + 2f, fingerTips[side][f].z) + 0.15f);
            }
            // Claw point just off the wrist, toward bodyForward and bodyRight.
            wingTips[side].set(wingWrists[side]).fma(1f, bodyForward).fma(0.35f, bodyRight).fma(-sideSign * 0.2f, bodyUp);
            fingerSpread[side] = 0f;
            // A broken wing collapses onto the elbow with short stubs; render and the shoulder
            // skip detect this by wrist equals elbow.
            if (!intact) {
                wingWrists[side].set(wingElbows[side]);
                for (int f = 0; f < 4; f++)
                    fingerTips[side][f].set(wingElbows[side]).fma(-1.2f - f * 0.45f, bodyForward).fma(-0.8f, bodyRight);
                wingTips[side].set(wingElbows[side]);
            }
        }
    }

    /**
     * Neck and head: picks a gaze direction for the phase, then lays the neck
     * chain out toward it.
     */
    private void updateNeck(float dt, boolean gliding, boolean grounded) {
        Game.TrackedEntity player = game.nearestPlayer(position);
        // Later checks override earlier ones, so the order below sets the priority of the gaze
        // rules.
        Vector3f gazeTarget = new Vector3f(bodyForward);
        boolean tracking = phase == Phase.PERCHED || phase == Phase.BREATH || phase == Phase.GROUND
                || phase == Phase.FLY || phase == Phase.STRAFE_WIND;
        if (tracking && player != null) {
            Vector3f toPlayer = new Vector3f(player.getPosition()).sub(neckCenter).normalize();
            // In flight the head turns 45 percent toward the player, fully in the perched and
            // ground phases.
            gazeTarget.lerp(toPlayer, phase == Phase.FLY || phase == Phase.STRAFE_WIND ? 0.45f : 1f).normalize();
            // A gaze more than about 101 degrees from the body (dot below -0.2) is replaced by a
            // forward look leaning toward the player.
            if (gazeTarget.dot(bodyForward) < -0.2f) {
                gazeTarget.set(bodyForward).fma(0.6f, toPlayer).normalize();
            }
        }
        if (phase == Phase.STRAFE || isHovering()) {
            float progress = phase == Phase.STRAFE ? Math.min(1f, stateTime / STRAFE_TIME) : getBreathRamp();
            Vector3f aim = strafePoint(progress, new Vector3f());
            gazeTarget.set(aim).sub(neckCenter).normalize();
        }
        // Between 1.2 s and the sweep start the head glances sideways.
        if (phase == Phase.HOVER && !isHovering() && stateTime > 1.1999999f && stateTime < 2.1f) {
            gazeTarget.set(bodyForward).mul(0.35f).fma(1f, bodyRight).normalize();
        }
        if (phase == Phase.BREATH && stateTime < BREATH_START) {
            gazeTarget.set(bodyForward).mul(0.5f).fma(0.8f, bodyRight).normalize();
        }
        if (grounded) gazeTarget.set(headingDir).add(0f, -0.25f, 0f).normalize();
        if (bossAi.synced && !gliding) gazeTarget.set(headingDir).mul(-0.15f).add(0f, 1f, 0f).normalize();
        if (phase == Phase.TAKEOFF && stateTime < 0.4f) gazeTarget.set(headingDir).add(0f, 0.5f, 0f).normalize();

        // Eased at rate 5 so gaze switches between rules turn smoothly.
        gazeDirection.lerp(gazeTarget, 1f - (float) Math.exp(-dt * 5f)).normalize();
        // If the head would poke into solid blocks, swing it toward the first free
        // fallback direction.
        if (!gliding) {
            // Only checked off the ground-free poses; in the air the head may pass through blocks.
            boolean blocked = isDirectionBlocked(gazeDirection);
            if (blocked) {
                Vector3f[] fallbackDirections = {
                        new Vector3f(headingDir).add(0f, 1f, 0f),
                        new Vector3f(upVector),
                        new Vector3f(headingDir).mul(-0.5f).add(0f, 1f, 0f),
                        new Vector3f(sideDir).add(0f, 0.8f, 0f),
                        new Vector3f(sideDir).mul(-1f).add(0f, 0.8f, 0f),
                        new Vector3f(headingDir).mul(-1f).add(0f, 0.3f, 0f),
                };
                for (Vector3f fallback : fallbackDirections) {
                    fallback.normalize();
                    if (!isDirectionBlocked(fallback)) {
                        // Eases at rate 10 toward the first clear fallback; if none is clear the
                        // gaze is left as is.
                        gazeDirection.lerp(fallback, 1f - (float) Math.exp(-dt * 10f)).normalize();
                        break;
                    }
                }
            }
        }

        // The chain starts just ahead of the torso and curves from bodyForward toward the gaze:
        // early joints lean on the body axis and later ones on the gaze.
        neckPoints[0].set(neckCenter).fma(0.8f, bodyForward).fma(0.6f, bodyRight);
        for (int i = 1; i < 4; i++) {
            float t = i / 3f;
            float outward = 1.4f * (1f - t) + 0.3f;
            float forward = 1.4f * t + 0.3f;
            // Grounded poses droop the neck, and other poses arch it up.
            float upward = (grounded ? -0.3f : 0.9f) * (1f - t);
            neckPoints[i].set(neckPoints[i - 1]).fma(outward, bodyForward).fma(forward, gazeDirection)
                    .fma(upward, upVector).fma(-bodyBob * t * 0.8f, bodyRight);
        }

        // The head sits 1.3 beyond the last neck joint along the gaze.
        mouthPos.set(neckPoints[3]).fma(1.3f, gazeDirection);
        // Any of these states eases breathFlow toward 1, which opens the jaw in render.
        boolean breathing = phase == Phase.STRAFE || isHovering()
                || (phase == Phase.BREATH && stateTime > BREATH_START)
                || (phase == Phase.PERCHED && perchTimer > 0.9f)
                || (phase == Phase.TAKEOFF && stateTime < 0.70000005f)
                || ((phase == Phase.STAGGER || phase == Phase.FALLEN) && stateTime < 0.8f);
        // Fireballs and flame effects start 1.6 ahead of and 0.3 below the head.
        breathOrigin.set(mouthPos).fma(1.6f, gazeDirection).add(0f, -0.3f, 0f);
        breathFlow += ((breathing ? 1 : 0) - breathFlow) * (1f - (float) Math.exp(-dt * 12f));
    }

    private boolean isDirectionBlocked(Vector3f direction) {
        Vector3f origin = new Vector3f(neckCenter).fma(0.8f, bodyForward).fma(0.6f, bodyRight);
        // Samples five points along the direction, at 1.5, 2.75, 4.0, 5.25 and 6.5, each 0.6 up.
        for (float dist = 1.5f; dist <= 6.5f; dist += 1.25f)
            if (game.world
                    .isSolid(origin.x + direction.x * dist, origin.y + direction.y * dist + 0.6f, origin.z + direction.z * dist))
                return true;
        return false;
    }

    private void updateTail(float dt, boolean gliding, boolean grounded) {
        float open = wingOpen * (1f - wingFold);
        tailPoints[0].set(headCenter).fma(0.4f, bodyForward).fma(0.1f, bodyRight);
        // Snaps the whole tail after a reset or when its first joint is more than 20 from the
        // torso, such as after a teleport.
        boolean snap = needsTailReset || tailPoints[1].distanceSquared(tailPoints[0]) > 400f;
        needsTailReset = false;
        Vector3f segmentTail = new Vector3f(), target = new Vector3f();
        for (int i = 1; i < tailPoints.length; i++) {
            // Segments shorten from 1.52 to 1.04 toward the tip.
            float segment = 1.6f - i * 0.08f;
            float traWait = (float) Math.sin(game.gameTime * (gliding ? 1.6f : 2.2f) - i * 0.65f)
                    * (gliding ? 0.12f : 0.3f) * i * 0.35f;
            float flareWide = gliding ? wingFlapCurve(flapPhase - 0.18f - i * 0.07f) * open * 0.07f * i : 0f;
            float tailSway = gliding ? -0.04f - glideAmount * 0.12f : grounded ? -0.25f : -0.12f;
            // Each segment points backward with a travelling wave and a sideways lean, weaker in
            // flight.
            target.set(bodyForward).negate().fma(traWait, bodyUp).fma(flareWide + tailSway, bodyRight).normalize();
            segmentTail.set(tailPoints[i - 1]).fma(segment, target);
            if (snap) tailPoints[i].set(segmentTail);
            else tailPoints[i].lerp(segmentTail, 1f - (float) Math.exp(-dt * (15f - i * 1.6f)));
            Vector3f back = new Vector3f(tailPoints[i]).sub(tailPoints[i - 1]);
            float length = back.length();
            // Restores the segment length after easing so the tail never stretches.
            if (length > 1e-4f) tailPoints[i].set(tailPoints[i - 1]).fma(segment / length, back);
            // Joints are kept 0.35 above ground while not gliding.
            if (!gliding) {
                float groundY = game.world.groundHeight(tailPoints[i].x, tailPoints[i].y + 1.5f, tailPoints[i].z);
                tailPoints[i].y = Math.max(tailPoints[i].y, groundY + 0.35f);
            }
        }
    }

    private void updateLegs(float dt, boolean gliding, boolean shoeStunned) {
        // The rig is dropped while gliding and built on landing with its feet placed at once.
        if (gliding) legRig = null;
        else if (legRig == null) {
            legRig = new GaitController(GaitController.GaitPattern.QUADRUPED);
            for (int i = 0; i < 4; i++) {
                float sideSign = i % 2 == 0 ? -1 : 1;
                float forwardOffset = i < 2 ? -3.2f : 3.4f;
                GaitController.Leg leg = legRig.legs[i];
                leg.hipOffset.set(sideSign * 1.3f, 1.8f, forwardOffset);
                leg.footOffset.set(sideSign * 1.9f, 0f, forwardOffset);
                leg.reach = 3.6f;
            }
            legRig.swayAmount = 0.8f;
            legRig.backProbe = 0.5f;
            legRig.forwardProbe = 0.6f;
            legRig.reachSpeed = 0.7f;
            legRig.stepClearance = 3f;
            legRig.probeDepth = 5f;
            legRig.maxRise = 2.5f;
            legRig.maxDrop = 4f;
            legRig.moveThreshold = 0.3f;
            legRig.stepTime = 0.5f;
            legRig.placeFeet(new TerrainProbe(game.world), position, yawAngle);
            // Landing thump when the legs come down after flight.
            if (wasStepping) {
                bodyBobSpring.addImpulse(0.9f);
                game.playSound(SoundEvent.BOSS_STEP, position, 0.9f, 0.85f);
            }
        }
        // Set after the rig check so the next frame sees this frame's gliding state.
        wasStepping = gliding;
        if (legRig != null) {
            float turn = dt > 0f ? yawRate : 0f;
            // Stride grows with walking speed: at 3.5 it is 0.92.
            legRig.strideLength = 0.5f + Math.abs(stepSpeed) * 0.12f;
            legRig.dutyFactor = 0.6f;
            legRig.update(dt, new TerrainProbe(game.world), position, yawAngle,
                    new Vector3f(headingDir).mul(stepSpeed), turn);
            stepCycle = legRig.phase;
            for (int i = 0; i < 4; i++) {
                GaitController.Leg leg = legRig.legs[i];
                // A footfall cue plays when a leg plants while moving faster than 1 per second.
                if (leg.planted && !legStepped[i] && stepSpeed > 1f) {
                    game.playSound(SoundEvent.BOSS_STEP, leg.footPos, 0.5f, 1.1f + i * 0.05f);
                    emitRing(leg.footPos, 0.3f, 40f);
                    game.particles.burst(leg.footPos.x, leg.footPos.y + 0.2f, leg.footPos.z, 5, 3f, 0.8f, 0.4f, 0xC2B69E, 0f, -1f);
                }
                legStepped[i] = leg.planted;
            }
        }

        // How far the feet tuck, from 0 gripped to 1 tucked: it rises through the perch glide,
        // half rises late in the arrival and falls after the takeoff delay.
        float leap = phase == Phase.PERCH_FLY ? smoothstep((stateTime / PERCH_TIME - 0.55f) / 0.35f)
                : phase == Phase.ARRIVE ? smoothstep((stateTime - 1.8000001f) / 1.2f) * 0.5f
                : phase == Phase.TAKEOFF ? 1f - smoothstep((stateTime - TAKEOFF_DELAY) / 0.8f) : 0f;
        boolean aloftPose = phase == Phase.HOVER;
        for (int i = 0; i < 4; i++) {
            float sideSign = i % 2 == 0 ? -1 : 1;
            boolean frontLeg = i < 2;
            legHips[i].set(frontLeg ? neckCenter : headCenter).fma(sideSign * 1.3f, bodyUp).fma(-0.6f, bodyRight);
            Vector3f foot = new Vector3f();
            if (!gliding) {
                foot.set(legRig.legs[i].footPos);
                float activation = slumpAmount;
                // Once slumped more than halfway, the feet are placed beside the hips at the body
                // height plus 0.2.
                if (activation > 0.5f)
                    foot.set(legHips[i]).fma(sideSign * 1.6f, sideDir).fma(frontLeg ? 1.4f : -1.2f, headingDir).y = position.y + 0.2f;
            } else {
                Vector3f gripped = new Vector3f(legHips[i]).fma(sideSign * 0.5f, bodyUp).fma(frontLeg ? 0.9f : -2.4f, bodyForward)
                        .fma(frontLeg ? -1.8f : -1f, bodyRight);
                Vector3f tucked = new Vector3f(legHips[i]).fma(sideSign * 0.6f, bodyUp).fma(frontLeg ? 0.9f : -0.2f, headingDir).add(0f, -3.3f, 0f);
                Vector3f hung = new Vector3f(legHips[i]).fma(sideSign * 0.4f, bodyUp).fma(frontLeg ? 0.6f : -0.6f + (float) Math.sin(game.gameTime * 2f + i) * 0.3f, headingDir).add(0f, -3f, 0f);
                foot.set(gripped).lerp(tucked, leap);
                if (aloftPose) foot.lerp(hung, Math.min(1f, glideAmount));
                // Stunned in the air, the feet flail in circles around the hips.
                if (shoeStunned) foot.set(legHips[i]).fma((float) Math.sin(game.gameTime * 7f + i * 1.7f) * 1.4f, bodyForward).fma((float) Math.cos(game.gameTime * 6f + i) * 1.2f, bodyUp).fma(-2.4f, bodyRight);
            }
            // Two bones of 1.9 each; front legs get the reversed body axis as bend hint, so their
            // knees bend the other way.
            solveTwoBoneIk(legHips[i], foot, 1.9f, 1.9f, frontLeg ? new Vector3f(bodyForward).negate() : bodyForward, legKnees[i], legFeet[i]);
        }
    }

    private void updateHitboxes() {
        // The hitbox list is rebuilt each frame; the dying phase leaves it empty.
        pointCount = 0;
        if (phase == Phase.DYING) return;
        // Part ids match tryAbility: 0 body, 1 and 2 wings (only while intact), and 3 plus the
        // index for standing towers.
        addCapsuleHitbox(headCenter, neckCenter, 2.0f, LIMB_HEAD);
        addCapsuleHitbox(neckPoints[0], neckPoints[3], 1.0f, LIMB_HEAD);
        addSphereHitbox(mouthPos, 1.1f, LIMB_HEAD, false);
        addSphereHitbox(getChestPoint(new Vector3f()), 0.95f, LIMB_HEAD, true);
        for (int side = 0; side < 2; side++) {
            if (!isHeadAlive(1 + side)) continue;
            addCapsuleHitbox(wingRoots[side], wingElbows[side], 0.8f, 1 + side);
            addCapsuleHitbox(wingElbows[side], wingWrists[side], 0.6f, 1 + side);
            for (int i = 0; i < 4; i++)
                addSphereHitbox(new Vector3f(wingWrists[side]).lerp(fingerTips[side][i], 0.5f).lerp(neckCenter, 0.25f), 1.3f, 1 + side, false);
            addSphereHitbox(getWingTip(side, new Vector3f()), 0.8f, 1 + side, true);
        }
        // Tower hitboxes.
        for (int t = 0; t < HEAD_COUNT; t++)
            if (headAlive[t] > 0f)
                addPointHitbox(headPositions[t].x, headPositions[t].y + 1.8f, headPositions[t].z, 1.7f, HEAD_COUNT + t, true);
    }

    private Vector3f getChestPoint(Vector3f out) {
        // The chest weak point, 30 percent from neckCenter toward headCenter and 1.5 down
        // bodyRight; it is also the aim point and glow core.
        return out.set(neckCenter).lerp(headCenter, 0.3f).fma(-1.5f, bodyRight);
    }

    private Vector3f getWingTip(int side, Vector3f out) {
        // Weak point on the wing arm, 30 percent from elbow to wrist.
        return out.set(wingElbows[side]).lerp(wingWrists[side], 0.3f).fma(0.3f, bodyRight);
    }

    private void spawnAmbientEffects() {
        // Nothing spawns while hidden; the glow is skipped the same way.
        if (hidden) return;
        if (phase == Phase.STRAFE || isHovering()) {
            float ramp = phase == Phase.STRAFE ? Math.min(1f, stateTime / STRAFE_TIME) : getBreathRamp();
            Vector3f lanePoint = strafePoint(ramp, new Vector3f());
            int emberCount = 4;
            for (int i = 0; i < emberCount; i++) {
                // Embers along the flame from the mouth to the sweep point.
                Vector3f originPosition = new Vector3f(breathOrigin).lerp(lanePoint, game.random.nextFloat());
                game.particles.spawn(originPosition.x, originPosition.y, originPosition.z,
                        (game.random.nextFloat() - 0.5f) * 3f, 1f + game.random.nextFloat() * 2f, (game.random.nextFloat() - 0.5f) * 3f,
                        0.5f, 0.35f + game.random.nextFloat() * 0.3f, game.random.nextBoolean() ? FIRE_COLOR : 0xFFD060, 1f, -1f, 1f);
            }
            // Sparks where the flame lands, every third frame.
            if (game.frameCount % 3 == 0)
                game.particles.spawnSparks(lanePoint.x, lanePoint.y + 0.3f, lanePoint.z, 4, 2.5f);
        }
        if (phase == Phase.BREATH && stateTime > BREATH_START) {
            // Breath particles fly along the facing tilted 0.25 down, 16 to 22 per second with
            // sideways scatter.
            Vector3f forward = new Vector3f((float) Math.sin(yaw), -0.25f, -(float) Math.cos(yaw)).normalize();
            for (int i = 0; i < 4; i++) {
                float range = 16f + game.random.nextFloat() * 6f;
                game.particles.spawn(breathOrigin.x, breathOrigin.y, breathOrigin.z,
                        forward.x * range + (game.random.nextFloat() - 0.5f) * 6f,
                        forward.y * range + game.random.nextFloat() * 2f,
                        forward.z * range + (game.random.nextFloat() - 0.5f) * 6f,
                        0.7f, 0.4f + game.random.nextFloat() * 0.3f, i % 2 == 0 ? FIRE_COLOR : 0xFFD060, 1f, 0f, 1.2f);
            }
        }
        // Sparks at the mouth before the hover sweep.
        if (phase == Phase.HOVER && !isHovering() && stateTime > HOVER_START && stateTime < 2.1f && game.random.nextFloat() < 0.6f)
            game.particles.spawn(breathOrigin.x, breathOrigin.y, breathOrigin.z, 0f, 1f, 0f, 0.3f, 0.2f, 0xFFD060, 1f, -1f, 0.5f);
    }

    @Override
    void render() {
        if (!active) return;
        // Flash combines the body hit timer and the shared flashTimer, capped at 1.
        float flash = Math.min(1f, headHitTimer[0] * 10f + flashTimer * 6f);
        // Torso orientation comes from the posed body frame, with roll taken from wingYaw.
        float yawR = (float) Math.atan2(bodyForward.x, -bodyForward.z);
        float pitch = (float) Math.asin(Math.clamp(bodyForward.y, -1f, 1f));
        float roll = wingYaw;

        // Torso and belly.
        Vector3f sheet = new Vector3f(headCenter).add(neckCenter).mul(0.5f);
        // The torso ellipsoid spans the two torso end points, so its length follows the pose.
        float torsoLength = headCenter.distance(neckCenter);
        drawEllipsoid(sheet.x, sheet.y, sheet.z, 3.2f, 2.8f, torsoLength, yawR, pitch, roll, BODY_COLOR, flash, 0f, -1);
        Vector3f belly = new Vector3f(sheet).fma(-0.9f, bodyRight);
        drawEllipsoid(belly.x, belly.y, belly.z, 2.3f, 1.4f, torsoLength, yawR, pitch, roll, HORN_COLOR, flash, 0.05f, -1);
        // Shoulders, unless the wing is broken and collapsed.
        for (int side = 0; side < 2; side++) {
            // A broken, collapsed wing hides its shoulder too.
            if (!isHeadAlive(1 + side) && wingWrists[side].equals(wingElbows[side])) continue;
            Vector3f shoulder = new Vector3f(wingRoots[side]).fma(-0.3f, bodyRight);
            drawEllipsoid(shoulder.x, shoulder.y, shoulder.z, 1.3f, 1.3f, 1.6f, yawR, pitch, roll, SCALE_COLOR, flash, 0f, -1);
        }
        // Back spines.
        for (int i = 0; i < 6; i++) {
            Vector3f spine = new Vector3f(headCenter).lerp(neckCenter, i / 5f)
                    .fma(1.6f, bodyRight);
            drawEllipsoid(spine.x, spine.y, spine.z, 0.35f, 0.9f - Math.abs(i - 3.5f) * 0.10f, 0.6f,
                    yawR, pitch + 0.4f, roll, BONE_COLOR, 0f, 0f, -1);
        }
        // Neck.
        for (int i = 0; i < 3; i++) {
            drawSegment(neckPoints[i], neckPoints[i + 1], 1.5f - i * 0.15f, 1.5f - i * 0.15f,
                    i % 2 == 0 ? BODY_COLOR : SCALE_COLOR, flash, 0f, -1);
        }
        // Neck ridges.
        for (int i = 0; i < 3; i++) {
            Vector3f ridge = new Vector3f(neckPoints[i]).lerp(neckPoints[i + 1], 0.5f)
                    .add(0f, 0.85f - i * 0.08f, 0f);
            drawEllipsoid(ridge.x, ridge.y, ridge.z, 0.25f, 0.6f, 0.45f,
                    yawR, 0.4f, 0f, BONE_COLOR, 0f, 0f, -1);
        }
        Vector3f mouthGaze = new Vector3f(mouthPos).sub(neckPoints[3]).normalize();
        float mouthYaw = (float) Math.atan2(mouthGaze.x, -mouthGaze.z);
        // The head is oriented along the last neck joint to the mouth.
        float mouthPitch = (float) -Math.asin(Math.clamp(mouthGaze.y, -1f, 1f));
        // Head, upper jaw and lower jaw.
        drawEllipsoid(mouthPos.x, mouthPos.y, mouthPos.z, 1.6f, 1.3f, 2.2f, mouthYaw, mouthPitch, 0f, BODY_COLOR, flash, 0f, -1);
        Vector3f maxilla = new Vector3f(mouthPos).fma(1.6f, mouthGaze);
        drawEllipsoid(maxilla.x, maxilla.y - 0.1f, maxilla.z, 1.1f, 0.8f, 1.6f, mouthYaw, mouthPitch, 0f, SCALE_COLOR, flash, 0f, -1);
        // The lower jaw drops and tilts with breathFlow.
        Vector3f mandible = new Vector3f(maxilla).add(0f, -0.5f - breathFlow * 0.3f, 0f).fma(-0.2f, mouthGaze);
        drawEllipsoid(mandible.x, mandible.y, mandible.z, 1.0f, 0.35f, 1.5f, mouthYaw, mouthPitch + breathFlow * 0.5f, 0f, HORN_COLOR, flash, 0f, -1);
        // Flame in the open jaws, or a glow while the hover attack winds up.
        boolean breathing = phase == Phase.STRAFE || isHovering() || (phase == Phase.BREATH && stateTime > BREATH_START);
        if (breathFlow > 0.5f && breathing)
            drawEllipsoid(maxilla.x, maxilla.y - 0.45f, maxilla.z, 0.8f, 0.4f, 1.2f,
                    mouthYaw, mouthPitch, 0f, FIRE_COLOR, 0f, 2f, -1);
        else if (breathFlow > 0.3f && phase == Phase.HOVER)
            drawEllipsoid(maxilla.x, maxilla.y - 0.45f, maxilla.z, 0.6f, 0.3f, 1.0f,
                    mouthYaw, mouthPitch, 0f, 0xFFD060, 0f, 1.4f, -1);
        // Brow ridge, horns, eyes, nostrils, teeth and cheek spines.
        Vector3f sinusYawR = new Vector3f(mouthPos).fma(0.45f, mouthGaze).add(0f, 0.62f, 0f);
        drawEllipsoid(sinusYawR.x, sinusYawR.y, sinusYawR.z, 1.75f, 0.30f, 0.9f, mouthYaw, mouthPitch, 0f, SCALE_COLOR, flash, 0f, -1);
        Vector3f hornSide = new Vector3f((float) Math.cos(mouthYaw), 0f, (float) Math.sin(mouthYaw));
        for (int s = -1; s <= 1; s += 2) {
            Vector3f hornBase = new Vector3f(mouthPos).fma(s * 0.55f, hornSide).add(0f, 0.6f, 0f).fma(-0.6f, mouthGaze);
            Vector3f hornMid = new Vector3f(hornBase).fma(-1.8f, mouthGaze).add(0f, 0.9f, 0f)
                    .fma(s * 0.4f, hornSide);
            Vector3f hornTip = new Vector3f(hornMid).fma(-0.9f, mouthGaze).add(0f, 0.2f, 0f)
                    .fma(s * 0.2f, hornSide);
            drawSegment(hornBase, hornMid, 0.36f, 0.36f, BONE_COLOR, 0f, 0f, -1);
            drawSegment(hornMid, hornTip, 0.22f, 0.22f, BONE_COLOR, 0f, 0f, -1);
            Vector3f lowerHorn = new Vector3f(mouthPos).fma(s * 0.62f, hornSide).fma(0.6f, mouthGaze)
                    .add(0f, 0.3f, 0f);
            drawEllipsoid(lowerHorn.x, lowerHorn.y, lowerHorn.z, 0.12f, 0.2f, 0.4f, mouthYaw, 0f, 0f, GLOW_COLOR, 0f, 1.8f, -1);
            Vector3f forwardJaw = new Vector3f(maxilla).fma(0.78f, mouthGaze).fma(s * 0.25f, hornSide)
                    .add(0f, 0.2f, 0f);
            drawEllipsoid(forwardJaw.x, forwardJaw.y, forwardJaw.z, 0.18f, 0.12f, 0.1f, mouthYaw, mouthPitch, 0f, 0x1A1418, 0f, 0f, -1);
            for (int i = 0; i < 3; i++) {
                Vector3f jaw = new Vector3f(maxilla).fma(0.55f - i * 0.45f, mouthGaze)
                        .fma(s * 0.42f, hornSide).add(0f, -0.5f, 0f);
                drawEllipsoid(jaw.x, jaw.y, jaw.z, 0.14f, 0.3f - i * 0.05f, 0.14f, mouthYaw, 0f, 0f, 0xF4ECD8, 0f, 0.1f, -1);
            }
            for (int i = 0; i < 3; i++) {
                Vector3f spine = new Vector3f(mouthPos).fma(s * (0.8f + i * 0.12f), hornSide)
                        .fma(-0.9f - i * 0.1f, mouthGaze).add(0f, 0.1f - i * 0.35f, 0f);
                drawEllipsoid(spine.x, spine.y, spine.z, 0.2f, 0.7f - i * 0.12f, 0.35f, mouthYaw, mouthPitch + 0.5f, s * (0.6f + i * 0.15f), BONE_COLOR, 0f, 0f, -1);
            }
        }
        // Belly plates.
        for (int i = 0; i < 5; i++) {
            Vector3f keel = new Vector3f(headCenter).lerp(neckCenter, 0.1f + i * 0.2f).fma(-1.62f, bodyRight);
            drawEllipsoid(keel.x, keel.y, keel.z, 2.0f, 0.2f, 0.55f, yawR, pitch, roll, HORN_COLOR, flash, 0.05f, -1);
        }
        // Tail segments with ridges on the first five.
        for (int i = 0; i < tailPoints.length - 1; i++) {
            Vector3f dir = new Vector3f(tailPoints[i + 1]).sub(tailPoints[i]);
            float seg = Math.max(1e-3f, dir.length());
            float overlap = 0.35f - i * 0.02f;
            drawSegment(new Vector3f(tailPoints[i]).fma(-(i == 0 ? 0.9f : overlap) / seg, dir),
                    new Vector3f(tailPoints[i + 1]).fma(overlap / seg, dir),
                    1.35f - i * 0.15f, 1.25f - i * 0.14f, i % 2 == 0 ? BODY_COLOR : SCALE_COLOR, flash, 0f, -1);
            if (i < tailPoints.length - 3) {
                Vector3f joint = new Vector3f(tailPoints[i]).lerp(tailPoints[i + 1], 0.5f)
                        .add(0f, 0.7f - i * 0.1f, 0f);
                drawEllipsoid(joint.x, joint.y, joint.z, 0.22f, 0.55f - i * 0.06f, 0.4f,
                        (float) Math.atan2(tailPoints[i + 1].x - tailPoints[i].x,
                                -(tailPoints[i + 1].z - tailPoints[i].z)), 0.4f, 0f, BONE_COLOR, 0f, 0f, -1);
            }
        }
        // Tail tip: two crossed flat ellipsoids.
        Vector3f flukeA = tailPoints[tailPoints.length - 1], flukeB = tailPoints[tailPoints.length - 2];
        float flukeYaw = (float) Math.atan2(flukeA.x - flukeB.x, -(flukeA.z - flukeB.z));
        drawEllipsoid(flukeA.x, flukeA.y, flukeA.z, 0.2f, 1.2f, 1.3f, flukeYaw, 0f, 0f, BONE_COLOR, 0f, 0f, -1);
        drawEllipsoid(flukeA.x, flukeA.y, flukeA.z, 1.2f, 0.2f, 0.9f, flukeYaw, 0f, 0f, BONE_COLOR, 0f, 0f, -1);

        // Legs, feet and three claws each.
        for (int i = 0; i < 4; i++) {
            drawSegment(legHips[i], legKnees[i], 0.95f, 0.95f, BODY_COLOR, flash, 0f, -1);
            drawSegment(legKnees[i], legFeet[i], 0.7f, 0.7f, SCALE_COLOR, flash, 0f, -1);
            // Feet and claws face the heading, not the tilted body.
            float footYawR = (float) Math.atan2(headingDir.x, -headingDir.z);
            drawEllipsoid(legFeet[i].x, legFeet[i].y + 0.2f, legFeet[i].z, 0.9f, 0.4f, 1.2f, footYawR, 0f, 0f, SCALE_COLOR, 0f, 0f, -1);
            for (int w = -1; w <= 1; w++) {
                Vector3f forward = new Vector3f(legFeet[i]).fma(0.72f, headingDir).fma(w * 0.28f, sideDir).add(0f, 0.12f, 0f);
                drawEllipsoid(forward.x, forward.y, forward.z, 0.13f, 0.18f, 0.3f, footYawR, 0.35f, 0f, BONE_COLOR, 0f, 0f, -1);
            }
        }

        // Wings: arm bones, fingers, thumb claw and membrane.
        for (int side = 0; side < 2; side++) {
            float limbFlashTime = Math.min(1f, headHitTimer[1 + side] * 10f);
            // True for a broken, collapsed wing; only the upper arm and elbow are then drawn.
            boolean squished = wingWrists[side].equals(wingElbows[side]);
            drawSegment(new Vector3f(wingRoots[side]).lerp(neckCenter, 0.25f), wingElbows[side], 0.95f, 0.95f, SCALE_COLOR, limbFlashTime, 0f, -1);
            drawEllipsoid(wingElbows[side].x, wingElbows[side].y, wingElbows[side].z, 1.0f, 1.0f, 1.0f, yawR, 0f, 0f, SCALE_COLOR, limbFlashTime, 0f, -1);
            if (!squished) {
                drawSegment(wingElbows[side], wingWrists[side], 0.75f, 0.75f, SCALE_COLOR, limbFlashTime, 0f, -1);
                drawEllipsoid(wingWrists[side].x, wingWrists[side].y, wingWrists[side].z, 0.85f, 0.85f, 0.85f, yawR, 0f, 0f, SCALE_COLOR, limbFlashTime, 0f, -1);
                for (int i = 0; i < 4; i++) {
                    Vector3f joint = new Vector3f(wingWrists[side]).lerp(fingerTips[side][i], 0.52f);
                    drawSegment(wingWrists[side], joint, 0.42f - i * 0.03f, 0.42f - i * 0.03f, SCALE_COLOR, limbFlashTime, 0f, -1);
                    drawSegment(joint, fingerTips[side][i], 0.28f - i * 0.02f, 0.28f - i * 0.02f, SCALE_COLOR, limbFlashTime, 0f, -1);
                    drawEllipsoid(joint.x, joint.y, joint.z, 0.42f, 0.42f, 0.42f, yawR, 0f, 0f, SCALE_COLOR, limbFlashTime, 0f, -1);
                    drawEllipsoid(fingerTips[side][i].x, fingerTips[side][i].y, fingerTips[side][i].z, 0.30f, 0.30f, 0.30f, yawR, 0f, 0f, BONE_COLOR, 0f, 0f, -1);
                }
                drawSegment(wingWrists[side], wingTips[side], 0.34f, 0.34f, SCALE_COLOR, limbFlashTime, 0f, -1);
                drawEllipsoid(wingTips[side].x, wingTips[side].y, wingTips[side].z, 0.26f, 0.34f, 0.46f, yawR, -0.5f, 0f, CLAW_COLOR, 0f, 0f, -1);
                // Membrane: triangles from the hind leg across the arm and between the fingers.
                int wristIndex = side == 0 ? 2 : 3;
                Vector3f foreArmFace = new Vector3f(legHips[wristIndex]).lerp(legKnees[wristIndex], 0.35f);
                Vector3f belowFace = new Vector3f(wingRoots[side]).lerp(neckCenter, 0.35f).fma(-0.3f, bodyRight);
                Vector3f tip = new Vector3f(headCenter).lerp(neckCenter, 0.45f).fma(side == 0 ? -1.3f : 1.3f, bodyUp).fma(0.4f, bodyRight);
                int fanA = 0x6A9E88, fanB = 0x4F8470;
                drawTriangle(foreArmFace, belowFace, wingElbows[side], fanB, limbFlashTime);
                drawTriangle(foreArmFace, wingElbows[side], wingWrists[side], fanB, limbFlashTime);
                drawTriangle(foreArmFace, wingWrists[side], fingerTips[side][3], fanB, limbFlashTime);
                drawTriangle(foreArmFace, tip, belowFace, fanB, limbFlashTime);
                for (int f = 0; f < 3; f++) {
                    // Each web between fingers is split at a midpoint pulled 12 percent toward the
                    // wrist, giving a scalloped edge.
                    Vector3f webMid = new Vector3f(fingerTips[side][f]).lerp(fingerTips[side][f + 1], 0.5f).lerp(wingWrists[side], 0.12f);
                    drawTriangle(wingWrists[side], fingerTips[side][f], webMid, f % 2 == 0 ? fanA : fanB, limbFlashTime);
                    drawTriangle(wingWrists[side], webMid, fingerTips[side][f + 1], f % 2 == 0 ? fanA : fanB, limbFlashTime);
                }

                // Glowing weak point on an intact wing.
                if (isHeadAlive(1 + side))
                    drawGlowOrb(getWingTip(side, new Vector3f()), 0.8f, 0.8f + 0.3f * (float) Math.sin(game.gameTime * 4f), CORE_COLOR);
            }
        }

        // The chest weak point, blinking while staggered.
        boolean stagger = phase == Phase.STAGGER || phase == Phase.FINISHER;
        // Blinks at six switches per second while staggered.
        int coreColor = stagger && (int) (game.gameTime * 6f) % 2 == 0 ? 0xFFA030 : CORE_COLOR;
        drawEllipsoid(getChestPoint(new Vector3f()).x, getChestPoint(new Vector3f()).y, getChestPoint(new Vector3f()).z,
                stagger ? 1.5f : 1.0f, 0.35f, stagger ? 1.5f : 1.0f, yawR, pitch, roll, coreColor, 0f, stagger ? 2.4f : 1.4f, -1);

        // Reduced rendering skips tower rings and attack telegraphs.
        if (reducedRender) return;
        for (int i = 0; i < HEAD_COUNT; i++) {
            if (headAlive[i] <= 0f) continue;
            Vector3f hb = new Vector3f(headPositions[i]).add(0f, 1.8f, 0f);
            float ringFlash = 1f + 0.4f * (float) Math.sin(game.gameTime * 3f + i);
            // Ten boxes circle each standing tower at radius 1.9, bobbing and turning over time.
            for (int seg = 0; seg < 10; seg++) {
                double angle = seg * Math.PI / 5.0 + game.gameTime * 0.8;
                game.shapes.box(hb.x + (float) Math.cos(angle) * 1.9f, hb.y + (float) Math.sin(game.gameTime * 2f + seg) * 0.2f,
                        hb.z + (float) Math.sin(angle) * 1.9f, 0.25f, 0.8f, 0.12f, (float) angle,
                        getRed(RUNE_COLOR), getGreen(RUNE_COLOR), getBlue(RUNE_COLOR), 1.2f * ringFlash);
            }
        }
        // Telegraph of the strafe line, growing stronger through the windup.
        if (phase == Phase.STRAFE_WIND || (phase == Phase.STRAFE && stateTime < 0.3f)) {
            float ramp = phase == Phase.STRAFE ? 1f : Math.min(1f, stateTime / STRAFE_WIND_TIME);
            drawBeam(strafeStart, strafeEnd, 3.2f, 0xFF7020, 0.6f + 1.4f * ramp, 24);
        }
        if (phase == Phase.HOVER && stateTime < 2.3f) {
            // The hover line brightens over 2.1 s and stays until 2.3 s.
            float ramp = Math.min(1f, stateTime / 2.1f);
            drawBeam(strafeStart, strafeEnd, 3.0f, 0xFF7020, 0.5f + 1.5f * ramp, 16);
        }
        if (phase == Phase.BREATH && stateTime < BREATH_END) {
            float ramp = Math.min(1f, stateTime / BREATH_START);
            // Seven beams 0.17 rad apart, from 3 to 15 out, show the breath cone during the windup
            // and burn.
            for (int i = -3; i <= 3; i++) {
                double angle = yaw + i * 0.17;
                Vector3f direction = new Vector3f((float) Math.sin(angle), 0f, -(float) Math.cos(angle));
                drawBeam(new Vector3f(position).fma(3f, direction), new Vector3f(position).fma(15f, direction), 0.7f, 0xFF7020, 0.5f + 1.2f * ramp, 6);
            }
        }
    }

    /**
     * Fills a triangle with overlapping ribbons running from the apex toward the
     * far edge.
     */
    private void drawTriangle(Vector3f apex, Vector3f edgeA, Vector3f edgeB, int color, float limbFlashTime) {
        // The cross product gives the membrane normal; nearly degenerate triangles are skipped.
        Vector3f membrane = new Vector3f(edgeA).sub(apex).cross(new Vector3f(edgeB).sub(apex));
        if (membrane.lengthSquared() < 1e-4f) return;
        membrane.normalize();
        Vector3f centroid = new Vector3f(edgeA).add(edgeB).mul(0.5f);
        float span = centroid.distance(apex);
        // Slices are span/0.9 + 1, clamped to 2..9: a span of 4 gives 5 ribbons of width 1.0.
        int slices = Math.clamp((int) (span / 0.9f) + 1, 2, 9);
        float secondary = (span / slices) * 1.25f; // 25% overlap
        for (int i = 0; i < slices; i++) {
            float t = (i + 0.5f) / slices;
            Vector3f primary = new Vector3f(apex).lerp(edgeA, t), secondaryPoint = new Vector3f(apex).lerp(edgeB, t);
            Vector3f dir = new Vector3f(secondaryPoint).sub(primary);
            float length = dir.length();
            if (length < 0.05f) continue;
            dir.div(length);
            // Each ribbon runs across the triangle at one depth and is extended 0.15 past both
            // edges so neighbours overlap without gaps.
            drawRibbon(new Vector3f(primary).fma(-0.15f, dir), new Vector3f(secondaryPoint).fma(0.15f, dir),
                    membrane, secondary, 0.14f, color, limbFlashTime, 0.03f);
        }
    }

    @Override
    void renderGlow() {
        if (!active || hidden) return;
        Vector3f core = getChestPoint(new Vector3f());
        // Glow points at the chest core and mouth, plus the flame point and mouth while breathing
        // and one per standing tower.
        SparkField.queueTintedPoint(core.x, core.y - 1f, core.z, 7f, CORE_COLOR, 1.2f);
        SparkField.queueTintedPoint(mouthPos.x, mouthPos.y, mouthPos.z, 5f, GLOW_COLOR, 1.2f);
        if (phase == Phase.STRAFE || isHovering()) {
            float ramp = phase == Phase.STRAFE ? Math.min(1f, stateTime / STRAFE_TIME) : getBreathRamp();
            Vector3f beamPos = strafePoint(ramp, new Vector3f());
            SparkField.queueTintedPoint(beamPos.x, beamPos.y + 1f, beamPos.z, 12f, FIRE_COLOR, 3f);
            SparkField.queueTintedPoint(breathOrigin.x, breathOrigin.y, breathOrigin.z, 8f, FIRE_COLOR, 2f);
        }
        if (phase == Phase.BREATH && stateTime > BREATH_START)
            SparkField.queueTintedPoint(breathOrigin.x, breathOrigin.y, breathOrigin.z, 14f, FIRE_COLOR, 3f);
        for (int i = 0; i < HEAD_COUNT; i++) {
            if (headAlive[i] <= 0f) continue;
            SparkField.queueTintedPoint(headPositions[i].x, headPositions[i].y + 2f, headPositions[i].z, 5f, RUNE_COLOR, 1.2f);
        }
    }

    @Override
    String describe() {
        // Debug line of phase, time, position and the three part healths; Locale.ROOT keeps the
        // decimal point independent of the system locale.
        return String.format(Locale.ROOT, "%s %.2f %.2f,%.2f,%.2f %.0f %.0f %.0f", phase, stateTime,
                position.x, position.y, position.z, headHealth[0], headHealth[1], headHealth[2]);
    }

    @Override
    String getName() {
        return Localization.translate("boss.name.nidhogg");
    }
}
