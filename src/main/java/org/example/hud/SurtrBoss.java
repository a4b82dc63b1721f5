/*
 * Runs a fire-giant boss with two health bars: bar 0 is the body and bar 1 is the sword arm.
 * update() advances a phase state machine. In it, walkToward picks attacks, each attack phase
 * deals its hit once at a fixed time, and ground hazards temporarily rewrite world tiles. tick()
 * builds the gait rig, poses the skeleton, plays sound and particle cues and rebuilds colliders.
 * render() and renderGlow() then draw from that pose, and draw nothing until tick has created the
 * rig. writeState and readState send the phase, health ratios, wrapping attack counters and
 * hazards, and receivers compare counters between frames to replay attack cues.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.cloth.GaitController;
import org.example.portmap.PacketCodec;
import org.example.render.SparkField;
import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.joml.Vector3f;

final class SurtrBoss extends BossBase {
    static final int STATE_IDLE = 0;
    static final int STATE_ACTIVE = 1;
    static final int STATE_RECOVER = 2;

    /**
     * Ordinals are written by writeState and read back by readState, so reordering constants
     * changes the wire format; readState clamps an out-of-range ordinal to the last constant,
     * DYING.
     */
    enum Phase { ARRIVE, WALK, SWEEP, SLAM, MELT, FIST, STAGGER, FINISHER, DYING }

    /**
     * Base health per bar before spawnAt multiplies it by the level; index 0 is the body, index 1
     * the sword arm, so level 1.5 gives 10500 and 3000.
     */
    private static final float[] PHASE_HEALTH = {7000f, 2000f};

    private static final float HEAD_HEIGHT = 5.4f;
    private static final float HAND_REACH = 2.9f;
    private static final float HAND_SPREAD = 2.9f;
    private static final float CHEST_FORWARD = 3.6f;
    private static final float SHOULDER_HEIGHT = 3.0f;
    private static final float FIST_REACH = 2.8f;
    private static final float SLAM_REACH = 9.5f;

    /**
     * Ends the sweep wind-up pose; update also uses 60% of it (0.69 s) as the window in which the
     * boss still turns toward the player.
     */
    private static final float SWEEP_END_TIME = 1.15f;
    private static final float SIDE_OFFSET = 0.4f;
    private static final float SLAM_RANGE = 2.2f;
    private static final float SWEEP_RANGE = 15f;
    /**
     * Time into SLAM or FIST when the hit lands; facing stops at 60% of it (0.63 s), and
     * renderEffectsPhase fires the impact cue on the frame that crosses it.
     */
    private static final float SLAM_IMPACT_TIME = 1.05f;
    private static final float FIST_END_TIME = 2.0f;
    /**
     * Far end of the SLAM damage line and of its telegraph beam; also spaces the three hazards
     * that slamAttack leaves behind.
     */
    private static final float SLAM_MAX_DISTANCE = 24f;
    private static final float RANGE_UNIT = 1.0f;
    private static final float SPIKE_RISE_TIME = 3.4f;
    /**
     * Seconds a hazard waits before arming and converting ground tiles; render and renderGlow ramp
     * its warning ring and glow over the same span.
     */
    private static final float SPIKE_DELAY = 1.4f;
    private static final float SLAM_FORWARD = 9f;
    private static final float BLOCK_RANGE = 3f;
    private static final float ARRIVE_DURATION = 3.4f;

    /**
     * Packed 0xRRGGBB colours passed to the draw, particle and glow calls.
     */
    private static final int COLOR_DARK_RED = 0x8E4232;
    private static final int COLOR_EMBER = 0x4A2018;
    private static final int COLOR_ORANGE = 0xFFA030;
    private static final int COLOR_YELLOW = 0xFFE070;
    private static final int COLOR_SMOKE = 0xF2C24E;
    private static final int COLOR_BROWN = 0x9AA0A8;
    private static final int COLOR_FLAME = 0xFFB040;
    private static final int COLOR_PALE_GOLD = 0xFFF2A0;

    /**
     * Current phase; only setPhase, tryAbility, setState and readState change it, and setPhase
     * also restarts stateTime and clears impactDone.
     */
    Phase phase = Phase.ARRIVE;
    /**
     * Current health per bar; on a receiving side readState stores ratios here and sets each max
     * to 1, so healthRatio gives the same answer on both sides.
     */
    final float[] healthBars = new float[2];
    final float[] maxHealthBars = new float[2];
    /**
     * Per-bar hit flash timer, set to 0.1 s by tryAbility and drained by update or by tick while
     * paused; render scales it by 10 to get a 0..1 tint.
     */
    final float[] hitFlash = new float[2];

    /**
     * Counts down every update; walkToward picks no new attack until it reaches zero.
     */
    private float attackCooldown;
    /**
     * Gates only the MELT attack; its reset value is shorter (5.5 s) once body health is below
     * 35%.
     */
    private float slamCooldown;
    /**
     * Yaw from the previous tick, used to derive the turn rate passed to the gait rig.
     */
    private float lastYaw;
    /**
     * Attack counters that increase each time an attack is chosen; they are sent as single bytes,
     * so receivers compare only the low 8 bits.
     */
    private int sweepCount;
    private int slamCount;
    private int meltCount;
    private int fistCount;
    /**
     * Counter values seen on the previous tick; renderEffectsPhase plays the attack cues when a
     * counter differs from its copy.
     */
    private int lastSweepCount;
    private int lastSlamCount;
    private int lastMeltCount;
    private int lastFistCount;
    private boolean bannerShown;
    /**
     * Makes the single hit of a SWEEP, SLAM, FIST or MELT phase fire once; setPhase clears it.
     */
    private boolean impactDone;
    /**
     * Sword-arm state on the previous tick, so the break effect plays only on the tick bar 1 first
     * reaches zero.
     */
    private boolean prevArmBroken;
    private boolean roarPlayed;
    /**
     * Phase seen by the effects code on the previous tick, used to detect entering STAGGER.
     */
    private Phase lastPhase = Phase.ARRIVE;

    /**
     * A ground hazard. It arms after SPIKE_DELAY, replacing the ground tiles around it and
     * recording each one as {x, y, z, originalTile} in blocks. At 10.4 s it swaps those tiles to
     * tile 28, and at 13.4 s it restores the originals and is removed.
     */
    static final class Burst {
        final Vector3f position = new Vector3f();
        float age;
        final List<int[]> blocks = new ArrayList<>();
        boolean armed;
        boolean detonated;
    }

    /**
     * Active hazards, capped at 10 by spawnHazard; hazards built by readState carry no block list.
     */
    private final List<Burst> hazards = new ArrayList<>();

    /**
     * Gait rig, created lazily in tick and dropped by reset, spawnAt and seeded readState so it is
     * rebuilt at the new position.
     */
    private GaitController rig;
    /**
     * Foot contact state from the previous tick; starting as true keeps the rig's first planted
     * feet from playing footstep cues.
     */
    private final boolean[] footWasDown = {true, true};
    private final Vector3f forward = new Vector3f();
    private final Vector3f right = new Vector3f();
    private final Vector3f bodyPos = new Vector3f();
    private final Vector3f chestPos = new Vector3f();
    private final Vector3f headPos = new Vector3f();
    private final Vector3f up = new Vector3f();
    /**
     * Sword direction, rebuilt every tick in updateBodyPose from forward and right and then bent
     * per phase; the sword tip lies SLAM_REACH along it from the right hand.
     */
    private final Vector3f downDir = new Vector3f(0, -1, 0);
    private final Vector3f swordTip = new Vector3f();
    private final Vector3f[] shoulderPos = newVectors(2);
    private final Vector3f[] elbowPos = newVectors(2);
    private final Vector3f[] handPos = newVectors(2);
    private final Vector3f[] hipPos = newVectors(2);
    private final Vector3f[] kneePos = newVectors(2);
    private final Vector3f[] footPos = newVectors(2);
    /**
     * Torso pitch in radians, eased toward a per-phase target; it tilts the up vector forward and
     * nods the head.
     */
    private float armSwing;
    private float bodyBob;
    private float walkCycle;
    /**
     * Vertical offset of the body above pos that follows the terrain under the feet, limited to
     * 0.12 units per tick.
     */
    private float bodyOffsetY;

    SurtrBoss(Game game) {
        super(game, BossController.BossType.SURTR);
        // The collision radius is fixed; the centre height tracks the posed body, so it lags until
        // the first tick has run.
        bossAi = new BossAi(this, 3f, 1.5f, 8.5f, true, false);
    }

    @Override
    float getRadius() {
        return 3f;
    }

    @Override
    float getCenterY() {
        return bodyPos.y;
    }

    @Override
    void reset() {
        // Resets base state, forces the rig to be rebuilt and restores any world tiles still held
        // by hazards before the list is emptied.
        super.reset();
        rig = null;
        bannerShown = false;
        clearHazards();
    }

    /**
     * A bar counts as present only while above zero; tryAbility clamps bar 1 to exactly 0 when it
     * breaks, so a broken arm stays reported as gone.
     */
    boolean hasHealthBar(int bar) {
        return healthBars[bar] > 0;
    }

    /**
     * Returns 0 when the maximum is not positive (before spawn), otherwise current/max clamped to
     * 0..1.
     */
    private float healthRatio(int bar) {
        return maxHealthBars[bar] <= 0 ? 0 : Math.clamp(healthBars[bar] / maxHealthBars[bar], 0, 1);
    }

    @Override
    void spawnAt(Vector3f target, float level) {
        pos.set(target);
        prevPos.set(target);
        Game.TrackedEntity player = game.nearestPlayer(target);
        // Uses atan2(dx, -dz) so that forwardDir, (sin yaw, 0, -cos yaw), points at the nearest
        // player; with no player the boss faces -Z.
        yaw = player == null ? 0 : (float) Math.atan2(player.position().x - target.x, -(player.position().z - target.z));
        for (int i = 0; i < 2; ++i) {
            // Both bars start full at base health times level.
            healthBars[i] = maxHealthBars[i] = PHASE_HEALTH[i] * level;
        }
        phase = Phase.ARRIVE;
        stateTime = 0;
        // Initial delays: the first ordinary attack can come 1.5 s after ARRIVE ends, and MELT no
        // sooner than 3 s.
        attackCooldown = 1.5f;
        slamCooldown = 3f;
        speed = 0;
        active = true;
        roarPlayed = false;
        bannerShown = false;
        quiet = false;
        rig = null;
        hazards.clear();
        bossAi.reset();
    }

    /**
     * Every phase change goes through here so that timed hits and pose timing restart from zero.
     */
    private void setPhase(Phase next) {
        phase = next;
        stateTime = 0;
        impactDone = false;
    }

    @Override
    void update(float dt) {
        if (!active) return;
        stateTime += dt;
        attackCooldown -= dt;
        slamCooldown -= dt;
        // Velocity and moveSpeed are cleared each tick, so only walkToward can move the boss and
        // attack phases stand still.
        moveSpeed = 0;
        velZ = 0;
        velX = 0;
        for (int i = 0; i < 2; ++i) hitFlash[i] = Math.max(0, hitFlash[i] - dt);

        Game.TrackedEntity player = game.nearestPlayer(pos);

        switch (phase) {
            case ARRIVE -> {
                speed = 0;
                if (stateTime > ARRIVE_DURATION) setPhase(Phase.WALK);
            }
            case WALK -> walkToward(dt, player);
            case SWEEP -> {
                speed = 0;
                // The boss tracks the player only during the early part of the wind-up, so a
                // player who moves after that point can leave the swing arc.
                if (player != null && stateTime < SWEEP_END_TIME * 0.6f) {
                    faceTarget(player.position(), dt, 1.1f);
                }

                // Sweep damage lands at 1.35 s, after the SWEEP_END_TIME wind-up, and the phase
                // ends at 2.2 s.
                float impactTime = 1.35f;
                if (!impactDone && stateTime >= impactTime) {
                    impactDone = true;
                    sweepAttack();
                }
                if (stateTime > 2.2f) setPhase(Phase.WALK);
            }
            case SLAM, FIST -> {
                speed = 0;

                if (player != null && stateTime < SLAM_IMPACT_TIME * 0.6f) {
                    faceTarget(player.position(), dt, 1.1f);
                }

                if (!impactDone && stateTime >= SLAM_IMPACT_TIME) {
                    impactDone = true;
                    // SLAM and FIST share timing and differ only in the hit: a fist blast 4 units
                    // ahead, or a line strike with trailing hazards.
                    slamAttack(phase == Phase.FIST);
                }
                if (stateTime > FIST_END_TIME) setPhase(Phase.WALK);
            }
            case MELT -> {
                speed = 0;
                if (player != null) {
                    faceTarget(player.position(), dt, 2.0f);
                }

                if (!impactDone && stateTime >= 0.45f && player != null) {
                    impactDone = true;
                    // The hazard is placed 1.6 units below the player's tracked position, then
                    // spawnHazard snaps it to the ground.
                    Vector3f point = new Vector3f(player.position()).add(0, -1.6f, 0);
                    spawnHazard(point);

                    // Below 35% body health the melt adds two more hazards at fixed offsets; each
                    // can still be refused by the cap or the ground check.
                    if (healthRatio(0) < 0.35f) {
                        spawnHazard(new Vector3f(point).add(5, 0, 2));
                        spawnHazard(new Vector3f(point).add(-4, 0, -4));
                    }
                }
                if (stateTime > 1.0f) setPhase(Phase.WALK);
            }
            default -> speed = 0;
        }

        updateHazards(dt);

        // State 1 covers WALK and every attack phase. The AI scales walking speed by moveScale,
        // capped at 1. When not walking, smoothSpeed is copied from speed (always 0 here), so each
        // walk starts its acceleration from rest.
        if (getState() == 1) {
            bossAi.tick(velX, velZ, dt);
            if (moveSpeed > 0) speed = moveSpeed * Math.min(1f, bossAi.moveScale);
            else smoothSpeed = speed;
        } else {
            bossAi.tickPassive(dt);
        }
        prevPos.set(pos);
    }

    /**
     * Steers and accelerates toward the nearest player, or toward the arena centre when the boss
     * is near the arena edge, then picks an attack once attackCooldown has expired and attacks are
     * not held.
     */
    private void walkToward(float dt, Game.TrackedEntity player) {
        if (player == null) {
            speed = 0;
            return;
        }
        Vector3f target = player.position();
        float distance = (float) Math.hypot(target.x - pos.x, target.z - pos.z);

        boolean evade = isOutsideArena(0.8f);

        faceTarget(evade ? arenaCenter() : target, dt, 0.8f);

        // The boss only closes in beyond 11 units. Acceleration is capped at 1.5/s² and braking at
        // 3/s², so at dt 0.1 the speed rises from 0 to 0.15.
        float desired = evade || distance > 11f ? 2.6f : 0;
        smoothSpeed += Math.clamp(desired - smoothSpeed, -3f * dt, 1.5f * dt);
        speed = moveSpeed = smoothSpeed;
        // Per-tick displacement along the facing, matching forwardDir; with yaw 0 the boss moves
        // toward -Z.
        velX = (float) Math.sin(yaw) * speed * dt;
        velZ = -(float) Math.cos(yaw) * speed * dt;
        if (attackCooldown > 0 || holdAttacks) return;

        // True while the sword-arm bar is above zero; without it the boss only uses MELT and FIST.
        boolean rageUnlocked = hasHealthBar(1);

        // MELT takes priority whenever body health is below 55% and its own cooldown has expired,
        // whatever the distance.
        if (healthRatio(0) < 0.55f && slamCooldown <= 0) {
            setPhase(Phase.MELT);
            ++meltCount;

            slamCooldown = healthRatio(0) < 0.35f ? 5.5f : 7.5f;
            attackCooldown = 1.2f;
            return;
        }

        if (!rageUnlocked) {
            setPhase(Phase.FIST);
            ++fistCount;
            attackCooldown = 2.4f;
            return;
        }

        // Beyond 28 units no attack is chosen and attackCooldown stays expired, so the choice is
        // retried every tick while the boss keeps walking.
        if (distance < 14f) {
            setPhase(Phase.SWEEP);
            ++sweepCount;
            attackCooldown = 2.3f;
        } else if (distance < 28f) {
            setPhase(Phase.SLAM);
            ++slamCount;
            attackCooldown = 2.6f;
        }

    }

    /**
     * Damages each player in a half-disc in front of the boss. Players farther than 15 units
     * horizontally are skipped, as are players behind, where the dot of the direction and forward
     * is below -0.1 (about 96 degrees off centre), and players standing more than 2.4 above the
     * floor. The hit is 42 damage with knockback toward the boss's left and upward.
     */
    private void sweepAttack() {
        Vector3f toFront = forwardDir();
        game.attackType = 66;
        game.attackerId = -1;
        game.caster = null;
        for (Game.TrackedEntity player : game.players) {
            Vector3f target = new Vector3f(player.position()).add(0, -1.6f, 0);
            Vector3f delta = new Vector3f(target).sub(pos).setComponent(1, 0);
            float distance = delta.length();
            // The lower bound avoids dividing by a near-zero distance when normalising delta.
            if (distance > SWEEP_RANGE || distance < 0.001f) continue;
            if (delta.div(distance).dot(toFront) < -0.1f) continue;

            // Floor height is probed from just above the player's feet, so a jumping player more
            // than 2.4 units up avoids the sweep.
            float floorHeight = game.world.heightAt(target.x, target.y + 0.5f, target.z);
            if (target.y - floorHeight > 2.4f) continue;
            game.damageSource = 123;
            game.combat.applyDamageTo(player.id(), 42, new Vector3f(rightDir()).mul(-16).add(0, 9, 0), -1, pos);
            game.damageSource = -1;
        }
    }

    private void slamAttack(boolean fist) {
        Vector3f toFront = forwardDir();
        game.attackType = 66;
        game.attackerId = -1;
        game.caster = null;
        if (fist) {
            // The fist impact is 4 units ahead and snapped to the ground by probing from 3 units
            // above it.
            Vector3f impact = new Vector3f(pos).fma(4f, toFront);
            impact.y = game.world.heightAt(impact.x, impact.y + 3f, impact.z);
            damageArea(impact, 11, 32, 16, 10, 123);
            game.shockwaves.spawn(impact, 1.3f, 2);
            game.debris.spawn(impact, impact, 6f, 12f, null, 60);
            if (game.isHighQuality()) {
                game.debris.spawn(impact, impact, 6f, 12f, 0, 0, 0, 60);
            }
            return;
        }

        for (Game.TrackedEntity player : game.players) {
            Vector3f target = new Vector3f(player.position()).add(0, -1.6f, 0);
            Vector3f delta = new Vector3f(target).sub(pos).setComponent(1, 0);
            float forward = delta.dot(toFront);
            // Lateral distance from the strike line, which is delta projected on rightDir; with
            // forward between 1 and 24, the line is 5.2 units wide.
            float width = Math.abs(delta.x * (-toFront.z) + delta.z * toFront.x);
            if (forward < RANGE_UNIT || forward > SLAM_MAX_DISTANCE || width > 2.6f) continue;

            float side = delta.x * (-toFront.z) + delta.z * toFront.x;
            game.damageSource = 123;
            // Knockback pushes the player sideways away from the line (right when side is
            // positive, left otherwise, including exactly on it) at 12, plus 10 upward.
            float sign = side > 0 ? 1 : -1;
            game.combat.applyDamageTo(player.id(), 46, new Vector3f(-toFront.z * sign, 0, toFront.x * sign).mul(12).add(0, 10, 0), -1, pos);
            game.damageSource = -1;
        }

        for (int i = 1; i <= 3; ++i) {
            // Three hazards along the line at 24*i/3.5, which is about 6.9, 13.7 and 20.6 units
            // ahead.
            spawnHazard(new Vector3f(pos).fma(SLAM_MAX_DISTANCE * i / 3.5f, toFront));
        }
    }

    private Vector3f forwardDir() {
        return new Vector3f((float) Math.sin(yaw), 0, -(float) Math.cos(yaw));
    }

    /**
     * Perpendicular to forwardDir in the horizontal plane; dot products with it give the signed
     * lateral offset used by slamAttack.
     */
    private Vector3f rightDir() {
        return new Vector3f((float) Math.cos(yaw), 0, (float) Math.sin(yaw));
    }

    private void spawnHazard(Vector3f target) {
        // Hazards beyond the tenth are dropped. A hazard is also dropped when the ground probe
        // from 2 units above returns below -100 or lands more than 6 units from the target height.
        if (hazards.size() >= 10) return;
        Burst burst = new Burst();
        burst.position.set(target);
        float y = game.world.heightAt(target.x, target.y + 2f, target.z);
        if (y < -100 || Math.abs(y - target.y) > 6f) return;
        burst.position.y = y;
        hazards.add(burst);
    }

    private void updateHazards(float dt) {
        for (Burst burst : hazards) {
            burst.age += dt;

            if (!burst.armed && burst.age >= SPIKE_DELAY) {
                burst.armed = true;
                int centerX = World.toTile(burst.position.x);
                int centerZ = World.toTile(burst.position.z);
                // Rounds 6.8 up to 7, so the disc covers every tile with dx²+dz² ≤ 49.
                int radius = (int) Math.ceil(6.8f);
                // Melt the ground tiles in a disc around the burst, remembering the original tiles
                for (int dx = -radius; dx <= radius; ++dx) {
                    for (int dz = -radius; dz <= radius; ++dz) {
                        if (dx * dx + dz * dz > radius * radius) continue;
                        int id = game.world.topSolidY(centerX + dx, World.toTile(burst.position.y + 1.5f), centerZ + dz);
                        // topSolidY returns a tile height, not a tile id; columns with no solid
                        // tile, or whose top is more than 3 tiles from the hazard's own level, are
                        // left alone.
                        if (id < 0 || Math.abs(id - World.toTile(burst.position.y - 0.1f)) > 3) continue;

                        int tile = game.world.tileAt(centerX + dx, id, centerZ + dz);
                        if (tile == 0 || tile == 21 || tile == 9 || tile == 27 || TileTypes.transparent[tile]) {
                            continue;
                        }
                        // The original tile is kept so that expiry and clearHazards can put it
                        // back.
                        burst.blocks.add(new int[]{centerX + dx, id, centerZ + dz, tile});
                        game.world.setTile(centerX + dx, id, centerZ + dz, (byte) 21);
                    }
                }
            }

            // Only tiles still holding 21 are swapped, so tiles changed by anything else since
            // arming are left as they are.
            if (burst.armed && !burst.detonated && burst.age >= 10.4f) {
                burst.detonated = true;
                for (int[] block : burst.blocks) {
                    if (game.world.tileAt(block[0], block[1], block[2]) == 21) {
                        game.world.setTile(block[0], block[1], block[2], (byte) 28);
                    }
                }
            }
        }

        // Expired bursts restore the original tiles they replaced
        hazards.removeIf(burst -> {
            // Only tiles still holding 28 are restored, and the hazard is removed after 13.4 s
            // whether or not any were restored.
            if (burst.age < 13.4f) return false;
            for (int[] block : burst.blocks) {
                if (game.world.tileAt(block[0], block[1], block[2]) == 28) {
                    game.world.setTile(block[0], block[1], block[2], (byte) block[3]);
                }
            }
            return true;
        });
    }

    /**
     * Restores every recorded tile that still holds either hazard tile, whether the hazard was
     * armed only or had also detonated, then drops all hazards.
     */
    private void clearHazards() {
        for (Burst burst : hazards) {
            for (int[] block : burst.blocks) {
                int tile = game.world.tileAt(block[0], block[1], block[2]);
                if (tile == 21 || tile == 28) {
                    game.world.setTile(block[0], block[1], block[2], (byte) block[3]);
                }
            }
        }
        hazards.clear();
    }

    @Override
    boolean tryAbility(int bar, float d, boolean alt) {
        // Returns false when the hit is ignored: not active, paused, in a cutscene, or in the
        // arrival, finisher or dying phases.
        if (!active || game.isPaused() || game.inCutscene()
                || phase == Phase.ARRIVE || phase == Phase.FINISHER || phase == Phase.DYING) {
            return false;
        }
        // bar is redirected to 0 when the arm is already broken, so later arm hits count against
        // the body.
        float hit = scaleDamage(d, alt);
        if (bar != 0 && !hasHealthBar(bar)) bar = 0;

        if (bar == 1) {
            healthBars[1] -= hit;

            // Arm hits also take a quarter of their damage from the body; for a 100-point hit, bar
            // 1 loses 100 and bar 0 loses 25.
            healthBars[0] -= hit * 0.25f;
            if (healthBars[1] <= 0) {
                healthBars[1] = 0;
                // Breaking the arm cancels a sweep or slam in progress. Because bar 1 is then
                // clamped to 0, the score bonus (500 times at least 1) is paid once.
                if (phase == Phase.SWEEP || phase == Phase.SLAM) setPhase(Phase.WALK);
                game.score += 500 * Math.max(1, game.varietyCount);
            }
        } else {
            healthBars[0] -= hit;
        }

        hitFlash[bar] = 0.1f;
        // Body health cannot fall below 15% of max outside STAGGER, or 2% inside it. At max 7000
        // that floor is 1050, and a hit that would leave 900 sets health to 1050 and starts
        // STAGGER.
        float floor = maxHealthBars[0] * (phase == Phase.STAGGER ? 0.02f : 0.15f);
        if (healthBars[0] <= floor) {
            healthBars[0] = floor;
            if (phase != Phase.STAGGER) setPhase(Phase.STAGGER);
        }
        return true;
    }

    @Override
    int getState() {
        // Integer state exposed to the base class and AI: 0 ARRIVE, 1 any walking or attack phase,
        // 2 STAGGER, 3 FINISHER, 4 DYING.
        return switch (phase) {
            case ARRIVE -> 0;
            case STAGGER -> 2;
            case FINISHER -> 3;
            case DYING -> 4;
            default -> 1;
        };
    }

    @Override
    void setState(int index) {
        // Indices 0 and 1 both map to WALK, so ARRIVE cannot be re-entered this way.
        Phase next = switch (index) {
            case 2 -> Phase.STAGGER;
            case 3 -> Phase.FINISHER;
            case 4 -> Phase.DYING;
            default -> Phase.WALK;
        };

        // Entering stagger caps body health at the 15% floor that tryAbility uses.
        if (index == 2) healthBars[0] = Math.min(healthBars[0], maxHealthBars[0] * 0.15f);
        if (index == 4 && !game.isPaused()) clearHazards();
        // Re-setting the current phase keeps stateTime running instead of restarting its timing.
        if (next != phase) setPhase(next);
    }

    @Override
    float getHealthRatio() {
        return healthRatio(0);
    }

    @Override
    int getTier() {
        return 1;
    }

    @Override
    float getPartHealthRatio(int slot) {
        // The slot argument is ignored; the only part with its own health is the sword arm.
        return healthRatio(1);
    }

    @Override
    Vector3f getAimPoint(Vector3f out) {
        return getHandPoint(out);
    }

    @Override
    float getHeight() {
        return 12f;
    }

    @Override
    int getBodyColor() {
        return COLOR_ORANGE;
    }

    @Override
    int getAccentColor() {
        return COLOR_DARK_RED;
    }

    @Override
    void writeState(PacketCodec.PacketWriter writer) {
        writeHeader(writer, phase.ordinal());
        for (int i = 0; i < 2; ++i) {
            // Each bar is sent as ratio × 30000 in a short; a bar that is still above zero is sent
            // as at least 1, so a sliver of arm health does not reach receivers as a broken arm. A
            // half-full bar sends 15000.
            writer.writeShort(healthBars[i] <= 0 ? 0 : Math.max(1, (int) (healthRatio(i) * 30000)));
        }
        // Counters are written as single bytes and wrap at 256; receivers mask with 0xFF when
        // comparing.
        writer.writeByte(sweepCount).writeByte(slamCount).writeByte(meltCount).writeByte(fistCount);
        writer.writeByte(hazards.size());
        // Only position and age are sent; block lists stay on the sending side.
        for (Burst spike : hazards) {
            writer.writeVector3f(spike.position).writeFloat(spike.age);
        }
    }

    @Override
    void readState(PacketCodec.PacketReader reader, boolean seed) {
        // A seed packet starts a fresh view, so the rig and the arrival banner are recreated at
        // the received position.
        if (seed) {
            rig = null;
            bannerShown = false;
        }
        phase = Phase.values()[Math.min(decodePhase(reader, seed), Phase.values().length - 1)];
        for (int i = 0; i < 2; ++i) {
            healthBars[i] = reader.readShort() / 30000f;
            maxHealthBars[i] = 1;
        }
        sweepCount = reader.readUnsignedByte();
        slamCount = reader.readUnsignedByte();
        meltCount = reader.readUnsignedByte();
        fistCount = reader.readUnsignedByte();
        int count = reader.readUnsignedByte();
        hazards.clear();
        for (int i = 0; i < count; ++i) {
            Burst spike = new Burst();
            reader.readVector3fInto(spike.position);
            spike.age = reader.readFloat();
            hazards.add(spike);
        }
        // Seeding the last-seen counters and arm state stops a joining receiver from replaying
        // attack cues or the arm-break effect for events that already happened.
        if (seed) {
            lastSweepCount = sweepCount;
            lastSlamCount = slamCount;
            lastMeltCount = meltCount;
            lastFistCount = fistCount;
            prevArmBroken = !hasHealthBar(1);
        }
    }

    /**
     * Turns state changes into one-off audiovisual cues, comparing what it saw on the previous
     * tick with the current counters, phase and arm health so that each event fires once. Called
     * from tick after the pose is updated, so cue positions use this tick's head, chest and elbow.
     */
    private void renderEffectsPhase() {
        if (!bannerShown) {
            bannerShown = true;
            lastPhase = phase;
            game.bannerTitle = Localization.rawText(type.getNameKey());
            game.bannerSubtitle = Localization.rawText("banner.arrive.surtr");
            game.bannerTime = 3.2f;
            game.playSound(Effects.SoundEvent.LAVA, pos, 1, 0.6f);
        }

        // The arrival roar waits 1.2 s into ARRIVE and fires once per spawn, since spawnAt clears
        // roarPlayed.
        if (phase == Phase.ARRIVE && stateTime > 1.2f && !roarPlayed) {
            roarPlayed = true;
            game.playSound(Effects.SoundEvent.BOSS_ROAR, pos, 1, 0.8f);
            game.playSound(Effects.SoundEvent.FIRE_SWEEP, pos, 1, 0.7f);
            shakeAt(pos, 2f, 90f);
        }

        if (phase != lastPhase) {
            if (phase == Phase.STAGGER) {
                game.playSound(Effects.SoundEvent.BOSS_FALL, pos, 0.8f, 1.05f);
                game.playSound(Effects.SoundEvent.BOSS_ROAR, pos, 0.8f, 0.85f);
                shakeAt(pos, 2f, 80f);
            }
            lastPhase = phase;
        }

        if ((sweepCount & 0xFF) != (lastSweepCount & 0xFF) || (slamCount & 0xFF) != (lastSlamCount & 0xFF)
                || (fistCount & 0xFF) != (lastFistCount & 0xFF)) {
            game.playSound(Effects.SoundEvent.BOSS_ROAR, headPos, 0.5f, 1.25f);
        }
        if ((meltCount & 0xFF) != (lastMeltCount & 0xFF)) {
            game.playSound(Effects.SoundEvent.GOD_FOCUS, pos, 0.5f, 1.3f);
        }
        lastSweepCount = sweepCount;
        lastSlamCount = slamCount;
        lastMeltCount = meltCount;
        lastFistCount = fistCount;

        float previous = game.frameDelta;
        // Fires only on the frame that crosses the threshold: with frameDelta 0.016, stateTime
        // 1.16 gives 1.144 on the previous frame, which is below 1.15.
        if (phase == Phase.SWEEP && stateTime >= SWEEP_END_TIME && stateTime - previous < SWEEP_END_TIME) {
            game.playSound(Effects.SoundEvent.FIRE_SWEEP, chestPos, 1, 0.85f);
            shakeAt(pos, 1f, 50f);
        }
        if ((phase == Phase.SLAM || phase == Phase.FIST) && stateTime >= SLAM_IMPACT_TIME && stateTime - previous < SLAM_IMPACT_TIME) {
            // Uses the posed forward vector, and the impact point differs from slamAttack for
            // SLAM: 9 units ahead here, 4 for a fist.
            Vector3f impact = new Vector3f(pos).fma(phase == Phase.FIST ? 4f : SLAM_FORWARD, forward);
            game.playSound(Effects.SoundEvent.BOSS_FALL, impact, 0.8f, 1.1f);
            game.playSound(Effects.SoundEvent.FIRE_SWEEP, impact, 0.9f, 0.7f);
            shakeAt(impact, 2.4f, 60f);
            game.shakeAt(impact, 14f, 0.5f);
            if (phase == Phase.SLAM) {
                for (int i = 0; i < 18; ++i) {
                    // Eighteen particle bursts spaced along the strike line from 2 units out, each
                    // lifted 0.3 above the probed ground and alternating orange and yellow.
                    Vector3f spike = new Vector3f(pos).fma(2f + SLAM_MAX_DISTANCE * i / 18f, forward);
                    spike.y = game.world.heightAt(spike.x, spike.y + 3f, spike.z) + 0.3f;
                    game.particles.spawn(spike.x, spike.y, spike.z, 8, 7f, 0.8f, 0.4f, i % 2 == 0 ? COLOR_ORANGE : COLOR_YELLOW, 1f, -4f);
                    game.particles.spawnSparks(spike.x, spike.y, spike.z, 3, 1.5f);
                }
            } else {
                game.particles.spawnPuff(impact, 4f);
            }
        }

        boolean armBroken = !hasHealthBar(1);
        if (armBroken && !prevArmBroken) {
            game.playSound(Effects.SoundEvent.LIMB_BREAK, elbowPos[1], 1, 0.9f);
            shakeAt(elbowPos[1], 1.6f, 70f);
            game.debris.burst(new Vector3f(elbowPos[1]), 1.2f, 8f, 22, 16);
            game.particles.spawn(elbowPos[1].x, elbowPos[1].y, elbowPos[1].z, 50, 12f, 1f, 0.3f, COLOR_ORANGE, 1f, -3f);
            for (int i = 0; i < 6; ++i) {
                // Six flame pieces spread along the length of the lost sword, using the downDir
                // from the current pose.
                Vector3f flame = new Vector3f(handPos[1]).fma(SLAM_REACH * i / 6f, downDir);
                game.debris.spawnPiece(flame.x, flame.y, flame.z, 0.9f, (i - 3) * 1.5f, 6f, 2f, -1, flameColor(COLOR_FLAME), greenOf(COLOR_FLAME), blueOf(COLOR_FLAME), 1.2f, 77 + i);
            }
            if (game.canShowPopups()) game.showPopup(Localization.rawText("popup.swordBroken"), false);
        }
        prevArmBroken = armBroken;
    }

    @Override
    void tick(float dt) {
        if (!active) return;
        tickTimers(dt);
        if (game.isPaused()) {
            integrate(dt);
            for (int i = 0; i < 2; ++i) hitFlash[i] = Math.max(0, hitFlash[i] - dt);
            for (Burst spike : hazards) spike.age += dt;
        }

        TerrainProbe probe = new TerrainProbe(game.world);
        // IEEEremainder wraps the yaw change into ±π, so crossing from 3.1 to -3.1 rad reads as
        // about +0.08 rad rather than -6.2.
        float turnRate = dt > 0 ? (float) Math.IEEEremainder(yaw - lastYaw, Math.PI * 2) / dt : 0;
        lastYaw = yaw;
        forward.set((float) Math.sin(yaw), 0, -(float) Math.cos(yaw));
        right.set((float) Math.cos(yaw), 0, (float) Math.sin(yaw));

        // Built on first tick after spawn, reset or seed: two legs with hips at HEAD_HEIGHT and
        // feet 1.7 to each side, then the feet are placed on the terrain before the first update.
        if (rig == null) {
            rig = new GaitController(GaitController.GaitPattern.BIPED);
            for (int i = 0; i < 2; ++i) {
                float side = i == 0 ? -1 : 1;
                GaitController.Leg leg = rig.legs[i];
                leg.hipOffset.set(side * 1.4f, HEAD_HEIGHT, 0);
                leg.footOffset.set(side * 1.7f, 0, 0);
                leg.reach = 5.8f;
            }
            rig.swayAmount = 1.2f;

            rig.backProbe = 0.8f;
            rig.forwardProbe = 0.9f;
            rig.reachSpeed = 0.9f;
            rig.stepClearance = 4f;
            rig.probeDepth = 6f;
            rig.maxRise = 3.2f;
            rig.maxDrop = 5f;
            rig.moveThreshold = 0.25f;
            rig.stepTime = 0.7f;
            rig.placeFeet(probe, pos, yaw);
        }
        // Stride grows with speed; at the walking speed of 2.6 it is 0.26 + 0.234 = 0.494.
        rig.strideLength = 0.26f + Math.abs(speed) * 0.09f;
        rig.dutyFactor = 0.64f;
        rig.update(dt, probe, pos, yaw, new Vector3f(forward).mul(speed), turnRate);

        walkCycle = rig.phase;
        for (int i = 0; i < 2; ++i) {
            GaitController.Leg leg = rig.legs[i];
            // A footstep cue plays on the tick a foot goes from lifted to planted, except during
            // ARRIVE.
            if (leg.planted && !footWasDown[i] && phase != Phase.ARRIVE) {
                game.playSound(Effects.SoundEvent.BOSS_STEP, leg.footPos, 0.85f, 0.9f + 0.1f * i);
                shakeAt(leg.footPos, 0.55f, 55f);
                game.particles.spawn(leg.footPos.x, leg.footPos.y + 0.2f, leg.footPos.z, 8, 4f, 0.8f, 0.3f, COLOR_ORANGE, 1f, -2f);
            }
            footWasDown[i] = leg.planted;
        }

        // Pose must be computed before the effects and AI steps, which read head, elbow, hand and
        // downDir positions, and before pushOutOfBlocks.
        updateBodyPose(dt);
        renderEffectsPhase();
        bossAi.onStep(dt);
        pushOutOfBlocks();

        if (!quiet && game.random.nextFloat() < 0.5f) {
            // Embers fall from a random point along the sword blade, about half of the ticks, and
            // only while the arm is intact.
            Vector3f ember = new Vector3f(handPos[1]).fma(game.random.nextFloat() * SLAM_REACH, downDir);
            if (hasHealthBar(1)) {
                game.particles.addParticle(ember.x, ember.y, ember.z, 0, 2f + game.random.nextFloat() * 2f, 0, 0.6f, 0.12f, COLOR_ORANGE, 1f, -2f, 0.5f);
            }
        }
    }

    /**
     * Computes every skeleton point from pos, yaw, the rig and phase timing. It eases the torso
     * pitch, offsets the body for arrival and terrain, then solves legs and arms with two-bone IK.
     * The sword-arm target follows the sweep or slam choreography, and the colliders are refreshed
     * from the result.
     */
    private void updateBodyPose(float dt) {
        float targetArm = 0.08f;
        float targetBob = 0;
        float poseRate = 3;
        switch (phase) {
            case SWEEP -> {
                targetArm = stateTime < SWEEP_END_TIME ? -0.1f : 0.25f;
            }
            case SLAM, FIST -> {
                targetArm = stateTime < SLAM_IMPACT_TIME ? -0.2f : 0.55f;
            }
            case STAGGER, FINISHER -> {
                targetArm = 0.7f - shockStrength * 0.5f;
                // Sinks the body by up to 3 units over 0.7 s when staggering.
                targetBob = 3f * smooth(stateTime / 0.7f);
                poseRate = 6;
            }
        }

        boolean strike = phase == Phase.WALK || phase == Phase.MELT;
        if (strike && bossAi.synced) {
            targetArm = 0.75f;
            poseRate = 5;
        } else if (strike && bossAi.timeSinceMove < 0.5f) {
            targetArm = 0.6f - bossAi.timeSinceMove * 0.6f;
            poseRate = 9;
        }

        // Frame-rate independent easing: with dt 0.016 and rate 3, about 4.7% of the remaining gap
        // is closed each tick.
        float ease = 1 - (float) Math.exp(-dt * poseRate);
        armSwing += (targetArm - armSwing) * ease;
        bodyBob += (targetBob - bodyBob) * ease;

        // During ARRIVE the body starts 13 units lower and rises linearly to its standing height
        // over 2.89 s.
        float arrive = phase == Phase.ARRIVE ? Math.max(0, 1 - stateTime / 2.89f) : 0;
        float sway = rig.walking ? (float) Math.sin(walkCycle * Math.PI * 2) * 0.06f : 0;
        float bounce = rig.walking ? -(float) Math.abs(Math.cos(walkCycle * Math.PI * 2)) * 0.3f : 0;

        float support = rig.getSupportHeight(0.97f);
        // The terrain offset is ignored when the rig has no support height (NaN), when the support
        // is more than 4 units from pos, or while the AI is synced.
        float terrainShift = Float.isNaN(support) || Math.abs(support - pos.y) > 4f || bossAi.synced ? 0 : support - pos.y;
        bodyOffsetY += Math.clamp((terrainShift - bodyOffsetY) * (1 - (float) Math.exp(-dt * 8f)), -0.12f, 0.12f);
        float feetPlane = pos.y + bodyOffsetY;

        bodyPos.set(pos.x, feetPlane + HEAD_HEIGHT - 0.25f - bodyBob + bounce - arrive * 13f + (float) Math.sin(game.time * 1.2f) * 0.08f, pos.z)
                .fma(sway * 2f, right)
                .fma(shockStrength * 1f, offsetDir);

        // Torso axis tipped forward by armSwing radians and sideways by the walk sway; chest and
        // head are stacked along it.
        up.set(0, (float) Math.cos(armSwing), 0).fma((float) Math.sin(armSwing), forward).fma(sway, right).normalize();
        chestPos.set(bodyPos).fma(CHEST_FORWARD, up);
        headPos.set(chestPos).fma(1.9f, up).fma(0.5f + armSwing * 0.4f, forward);

        for (int i = 0; i < 2; ++i) {
            float side = i == 0 ? -1 : 1;
            shoulderPos[i].set(chestPos).fma(side * HAND_SPREAD, right).fma(-0.3f, up);
            hipPos[i].set(bodyPos).fma(side * 1.4f, right);
        }

        boolean none = phase == Phase.STAGGER || phase == Phase.FINISHER;
        for (int i = 0; i < 2; ++i) {

            Vector3f standFoot = footPos[i].set(rig.legs[i].footPos);
            // In STAGGER and FINISHER both feet are pulled 3.6 behind the hips and set just above
            // pos, giving a kneeling pose instead of the rig's foot positions.
            if (none) standFoot.set(hipPos[i]).fma(-3.6f, forward).fma(i == 0 ? -0.8f : 0.8f, right).y = pos.y + 0.6f;
            solveLimb(hipPos[i], standFoot, 2.9f, 2.9f, forward, kneePos[i], footPos[i]);
        }

        downDir.set(forward).mul(0.55f).add(0, -0.8f, 0).fma(0.15f, right).normalize();
        for (int i = 0; i < 2; ++i) {
            float side = i == 0 ? -1 : 1;

            float swing = rig.walking ? (float) Math.sin(walkCycle * Math.PI * 2 + (i == 0 ? 0 : Math.PI)) * 1.1f : 0;

            // Default hand target hangs below and ahead of the shoulder, swinging in opposite
            // phase per arm while walking.
            Vector3f guard = new Vector3f(shoulderPos[i]).fma(side * 0.8f, right).fma(0.9f + swing, forward).add(0, -SHOULDER_HEIGHT - 1.6f, 0);
            float cycle = stateTime;
            if (strike && bossAi.synced) {

                // While the AI is synced, both hands go to its move target, spread 2.1 units to
                // each side, and the sword points forward and down.
                guard.set(bossAi.moveTarget).fma(side * 2.1f, right).add(0, 0.4f, 0);
                if (i == 1) downDir.set(forward).add(0, -0.9f, 0).normalize();
            } else if (strike && bossAi.timeSinceMove < 0.45f && i == 0) {

                guard.set(shoulderPos[i]).fma(4.4f, forward).fma(0.6f, right).add(0, -0.4f + bossAi.timeSinceMove * 2.0f, 0);
            } else if (i == 1 && hasHealthBar(1)) {
                switch (phase) {
                    case SWEEP -> {
                        if (cycle < SWEEP_END_TIME) {
                            float x = smooth(cycle / (SWEEP_END_TIME * 0.7f));
                            guard.lerp(new Vector3f(chestPos).fma(3.2f, right).fma(-1.8f, forward).add(0, 0.6f, 0), x);
                            downDir.lerp(new Vector3f(right).mul(0.7f).fma(-0.6f, forward).add(0, 0.35f, 0).normalize(), x).normalize();
                        } else {

                            // After the wind-up the sword sweeps from 70 degrees right to 80
                            // degrees left of forward over 0.4 s.
                            double sweep = Math.toRadians(70 - 150 * smooth(Math.min(1f, (cycle - SWEEP_END_TIME) / 0.4f)));
                            Vector3f toOut = new Vector3f(right).mul((float) Math.sin(sweep)).fma((float) Math.cos(sweep), forward).add(0, -0.12f, 0).normalize();
                            guard.set(chestPos).fma(3.4f, toOut).add(0, -1.4f, 0);
                            downDir.set(toOut);
                        }
                    }
                    case SLAM -> {
                        float ramp = SLAM_IMPACT_TIME * 0.7f;
                        if (cycle < SLAM_IMPACT_TIME) {

                            float x = smooth(cycle / ramp);
                            guard.lerp(new Vector3f(chestPos).add(0, 3.4f, 0).fma(-0.4f, forward).fma(0.8f, right), x);
                            downDir.lerp(new Vector3f(forward).mul(-0.35f).add(0, 1f, 0).normalize(), x).normalize();
                        } else {

                            // The downswing takes 0.18 s, moving the hand from overhead to 2.3
                            // below the chest, out in front.
                            float x = smooth(Math.min(1f, (cycle - SLAM_IMPACT_TIME) / 0.18f));
                            Vector3f raised = new Vector3f(chestPos).add(0, 3.4f, 0).fma(-0.4f, forward).fma(0.8f, right);
                            Vector3f ground = new Vector3f(chestPos).fma(CHEST_FORWARD, forward).add(0, -2.3f, 0).fma(0.4f, right);
                            guard.set(raised).lerp(ground, x);
                            Vector3f rest = new Vector3f(forward).mul(-0.35f).add(0, 1f, 0).normalize();
                            Vector3f finish = new Vector3f(forward).add(0, -0.33f, 0).normalize();
                            downDir.set(rest).lerp(finish, x).normalize();
                        }
                    }
                    case STAGGER, FINISHER -> {
                        guard.set(shoulderPos[i]).fma(2.6f, forward).fma(1.4f, right).add(0, -2.6f, 0);
                        downDir.set(0, -1, 0).fma(0.15f, forward).normalize();
                    }
                }
            } else if (i == 0) {

                if (phase == Phase.MELT) {
                    guard.set(shoulderPos[i]).fma(4.2f, forward).add(0, 0.8f, 0).fma(-0.5f, right);
                } else if (phase == Phase.FIST) {
                    Vector3f raised = new Vector3f(shoulderPos[i]).add(0, SHOULDER_HEIGHT - 0.5f, 0);
                    Vector3f smash = new Vector3f(pos).fma(4f, forward).fma(-1f, right).add(0, 0.6f, 0);
                    // The fist is raised until impact time and placed at the impact point 4 units
                    // ahead afterwards, so it snaps down without blending.
                    guard.set(cycle < SLAM_IMPACT_TIME ? raised : smash);
                    if (cycle < SLAM_IMPACT_TIME) guard.lerp(raised, 1f);
                } else if (none) {
                    guard.set(shoulderPos[i]).fma(3.2f, forward).fma(-1.8f, right);
                    guard.y = pos.y + 0.6f;
                }
            }
            // Keeps every hand target at least 0.5 above the boss origin so the IK never pushes an
            // arm into the floor.
            guard.y = Math.max(guard.y, pos.y + 0.5f);
            solveLimb(shoulderPos[i], guard, 3f, 2.8f, new Vector3f(forward).mul(-1).fma(side * 0.6f, right).add(0, -0.3f, 0), elbowPos[i], handPos[i]);
        }

        swordTip.set(handPos[1]).fma(SLAM_REACH, downDir);
        updateColliders();
    }

    private void updateColliders() {
        // Colliders are rebuilt from scratch each tick; in DYING none are added.
        hasImpact = 0;
        if (phase == Phase.DYING) return;

        addCollider(bodyPos, chestPos, 2.3f, 0);
        addSphereCollider(headPos, 1.3f, 0, false);
        addSphereCollider(getHandPoint(new Vector3f()), 1.0f, 0, true);
        addCollider(shoulderPos[0], elbowPos[0], 1.0f, 0);
        addCollider(elbowPos[0], handPos[0], 0.9f, 0);
        for (int i = 0; i < 2; ++i) {
            addCollider(hipPos[i], kneePos[i], 1.1f, 0);
            addCollider(kneePos[i], footPos[i], 1.0f, 0);
        }
        // Sword-arm colliders are tagged 1, matching the index of the arm's health bar, and exist
        // only while that bar is above zero.
        if (hasHealthBar(1)) {
            addCollider(shoulderPos[1], elbowPos[1], 1.0f, 1);
            addCollider(elbowPos[1], handPos[1], 0.9f, 1);
            addSphereCollider(getLowerPoint(new Vector3f()), 0.75f, 1, true);
        }
    }

    /**
     * Point one unit below the chest along up and 1.9 ahead; it serves as the aim point, a hit
     * sphere, the flame core and a glow source.
     */
    private Vector3f getHandPoint(Vector3f out) {
        return out.set(chestPos).fma(-1, up).fma(1.9f, forward);
    }

    private Vector3f getLowerPoint(Vector3f out) {
        return out.set(elbowPos[1]).lerp(handPos[1], 0.6f).fma(0.8f, right);
    }

    @Override
    void render() {
        if (!active || rig == null) return;
        // Combines the body hit flash and the base flash timer into a 0..1 tint; a fresh hit (0.1)
        // gives full tint that fades out over 0.1 s.
        float hurt = Math.min(1f, hitFlash[0] * 10f + flashTimer * 6f);

        // Product of two sine waves, giving a flicker that stays between 0.6 and 1.0 and scales
        // emissive strength on glowing parts.
        float flicker = 0.8f + 0.2f * (float) Math.sin(game.time * 13f) * (float) Math.sin(game.time * 7.3f);

        drawSegment(bodyPos, chestPos, 4.2f, 3.4f, COLOR_DARK_RED, hurt, 0, -1);

        drawSegment(new Vector3f(bodyPos).fma(-0.7f, up), bodyPos, 3.6f, 3.0f, COLOR_EMBER, hurt, 0, -1);
        drawSegment(shoulderPos[0], shoulderPos[1], 2.2f, 2.2f, COLOR_DARK_RED, hurt, 0, -1);

        for (int i = 0; i < 2; ++i) {
            float cant = i == 0 ? 0.3f : -0.3f;
            float side = i == 0 ? -1 : 1;
            drawPart(shoulderPos[i].x, shoulderPos[i].y + 0.6f, shoulderPos[i].z, 2.2f, 1.0f, 2.2f, yaw, 0, cant, COLOR_SMOKE, hurt, 0.1f, -1);
            Vector3f mass = new Vector3f(shoulderPos[i]).fma(side * 0.45f, right).add(0, 0.05f, 0);
            drawPart(mass.x, mass.y, mass.z, 1.8f, 0.6f, 2.0f, yaw, 0, cant * 1.4f, COLOR_EMBER, hurt, 0, -1);
            Vector3f tuft = new Vector3f(shoulderPos[i]).fma(side * 0.2f, right).add(0, 1.4f, 0);
            drawPart(tuft.x, tuft.y, tuft.z, 0.45f, 0.9f, 0.45f, yaw, 0, cant * 0.6f, COLOR_SMOKE, 0, 0.2f, -1);
            drawPart(tuft.x, tuft.y + 0.6f, tuft.z, 0.25f, 0.5f, 0.25f, yaw, 0, cant * 0.6f, COLOR_YELLOW, 0, 1.2f * flicker, -1);
        }

        drawPart(bodyPos.x, bodyPos.y + 0.3f, bodyPos.z, 4.4f, 0.7f, 3.2f, yaw, 0, 0, COLOR_SMOKE, hurt, 0.1f, -1);

        Vector3f muzzle = new Vector3f(bodyPos).fma(1.62f, forward).add(0, 0.3f, 0);
        drawPart(muzzle.x, muzzle.y, muzzle.z, 0.9f, 0.9f, 0.2f, yaw, 0, 0.785f, COLOR_EMBER, 0, 0, -1);
        drawPart(muzzle.x + forward.x * 0.08f, muzzle.y, muzzle.z + forward.z * 0.08f, 0.5f, 0.5f, 0.2f, yaw, 0, 0.785f, COLOR_ORANGE, 0, 1.4f * flicker, -1);
        for (int i = -1; i <= 1; ++i) {
            Vector3f bolt = new Vector3f(bodyPos).fma(1.5f, forward).fma(i * 1.3f, right).add(0, -0.6f - (i == 0 ? 0.2f : 0), 0);
            drawPart(bolt.x, bolt.y, bolt.z, 1.1f, 1.2f + (i == 0 ? 0.3f : 0), 0.25f, yaw, 0.1f, 0, i == 0 ? COLOR_EMBER : COLOR_SMOKE, hurt, 0.05f, -1);
        }

        for (int i = 0; i < 6; ++i) {
            Vector3f plate = new Vector3f(bodyPos).lerp(chestPos, 0.2f + i * 0.13f).fma(1.72f, forward).fma((i % 3 - 1) * 0.9f, right);
            drawPart(plate.x, plate.y, plate.z, 0.25f, 0.9f, 0.1f, yaw, 0, (i % 2 == 0 ? 1 : -1) * 0.4f, COLOR_ORANGE, 0, 1.6f * flicker, -1);
        }

        drawSegment(new Vector3f(chestPos).fma(0.8f, up), headPos, 1.8f, 1.8f, COLOR_EMBER, hurt, 0, -1);

        drawPart(headPos.x, headPos.y + 0.3f, headPos.z, 2.1f, 2.0f, 2.0f, yaw, -armSwing * 0.5f, 0, COLOR_DARK_RED, hurt, 0, -1);

        for (int i = -2; i <= 2; ++i) {
            Vector3f mane = new Vector3f(headPos).add(0, 1.5f + (i == 0 ? 0.35f : 0), 0).fma(i * 0.42f, right).fma(0.3f, forward);
            drawPart(mane.x, mane.y, mane.z, 0.3f, 0.9f + (i == 0 ? 0.5f : 0), 0.3f, yaw, 0, 0, COLOR_SMOKE, 0, 0.3f, -1);
        }

        Vector3f snout = new Vector3f(headPos).add(0, 0.3f, 0).fma(1f, forward);
        drawPart(snout.x, snout.y + 0.55f, snout.z, 2.2f, 0.4f, 0.4f, yaw, -armSwing * 0.5f, 0, COLOR_EMBER, hurt, 0, -1);
        drawPart(snout.x + forward.x * 0.12f, snout.y + 0, snout.z + forward.z * 0.12f, 0.45f, 0.65f, 0.35f, yaw, -armSwing * 0.5f, 0, COLOR_DARK_RED, hurt, 0, -1);

        drawPart(snout.x, snout.y - 0.62f, snout.z, 1.5f, 0.2f, 0.12f, yaw, 0, 0, COLOR_ORANGE, 0, 1.4f * flicker, -1);

        drawPart(snout.x - forward.x * 0.5f, snout.y - 0.95f, snout.z - forward.z * 0.5f, 2.0f, 0.5f, 1.3f, yaw, -armSwing * 0.5f, 0, COLOR_EMBER, hurt, 0, -1);

        for (int side = -1; side <= 1; side += 2) {

            Vector3f b0 = new Vector3f(headPos).fma(side * 1.1f, right).add(0, 1.0f, 0);
            Vector3f b1 = new Vector3f(headPos).fma(side * 1.9f, right).add(0, 2.2f, 0).fma(-0.4f, forward);
            Vector3f b2 = new Vector3f(headPos).fma(side * 2.0f, right).add(0, 3.2f, 0).fma(0.1f, forward);
            drawSegment(b0, b1, 0.55f, 0.55f, 0x2A1A14, 0, 0, -1);
            drawSegment(b1, b2, 0.36f, 0.36f, 0x2A1A14, 0, 0, -1);

            drawPart(b2.x, b2.y + 0.1f, b2.z, 0.24f, 0.4f, 0.24f, yaw, 0, 0, COLOR_ORANGE, 0, 1.2f * flicker, -1);

            Vector3f eye = new Vector3f(headPos).add(0, 0.5f, 0).fma(1.02f, forward).fma(side * 0.45f, right);
            drawPart(eye.x - forward.x * 0.02f, eye.y, eye.z - forward.z * 0.02f, 0.62f, 0.38f, 0.1f, yaw, 0, 0, 0x1A0C08, 0, 0, -1);

            drawPart(eye.x, eye.y, eye.z, 0.4f, 0.2f, 0.1f, yaw, 0, 0, COLOR_PALE_GOLD, 0, 2f, -1);

            Vector3f jaw = new Vector3f(snout).fma(side * 0.35f, right).add(0, -0.52f, 0).fma(0.05f, forward);
            drawPart(jaw.x, jaw.y, jaw.z, 0.2f, 0.3f, 0.15f, yaw, 0, 0, 0xF4E6C8, 0, 0.2f, -1);
        }

        if (!inShot) {
            for (int i = 0; i < 7; ++i) {
                float phaseOffset = game.time * 5f + i * 1.7f;
                float flame = 0.9f + 0.5f * (float) Math.abs(Math.sin(phaseOffset));
                Vector3f tip = new Vector3f(headPos).fma(1.05f, forward).fma((i - 3) * 0.28f, right).add(0, -0.6f - flame * 0.5f, 0);
                drawPart(tip.x, tip.y, tip.z, 0.3f, flame, 0.3f, yaw, 0, (float) Math.sin(phaseOffset) * 0.2f, i % 2 == 0 ? COLOR_ORANGE : COLOR_YELLOW, 0, 2f, -1);
            }
        }

        float pulse = 0.8f + 0.3f * (float) Math.sin(game.time * 4f);
        boolean finisher = phase == Phase.STAGGER || phase == Phase.FINISHER;
        Vector3f flame = getHandPoint(new Vector3f());
        // While staggered or in the finisher, the flame core alternates white and yellow every
        // sixth of a second.
        int core = finisher && (int) (game.time * 6f) % 2 == 0 ? 0xFFFFFF : COLOR_YELLOW;
        drawPart(flame.x, flame.y, flame.z, finisher ? 1.5f : 1.1f, finisher ? 1.5f : 1.1f, 0.5f, yaw, 0, game.time, core, 0, finisher ? 2.5f : 1.4f * pulse, -1);
        drawGlow(new Vector3f(flame).fma(0.3f, forward), 1, pulse + 0.5f, COLOR_ORANGE);

        for (int i = 0; i < 2; ++i) {
            // A broken sword arm is drawn as a short stump covering 35% of the upper arm, with a
            // glowing cap in place of the forearm.
            if (i == 1 && !hasHealthBar(1)) {

                Vector3f stump = new Vector3f(shoulderPos[1]).lerp(elbowPos[1], 0.35f);
                drawSegment(shoulderPos[1], stump, 1.7f, 1.7f, COLOR_EMBER, 0, 0, -1);
                drawPart(stump.x, stump.y, stump.z, 1.1f, 0.3f, 1.1f, yaw, 0, 0, COLOR_ORANGE, 0, 1.4f, -1);
                continue;
            }
            float flash = Math.min(1f, hitFlash[i == 1 ? 1 : 0] * 10f);
            drawSegment(shoulderPos[i], elbowPos[i], 1.7f, 1.7f, COLOR_DARK_RED, flash, 0, -1);
            drawSegment(elbowPos[i], handPos[i], 1.5f, 1.5f, COLOR_DARK_RED, flash, 0, -1);

            drawPart(elbowPos[i].x, elbowPos[i].y, elbowPos[i].z, 1.6f, 0.6f, 1.6f, yaw, 0, 0, COLOR_SMOKE, 0, 0.1f, -1);

            Vector3f wrist = new Vector3f(elbowPos[i]).lerp(handPos[i], 0.5f);
            Vector3f guardTip = new Vector3f(elbowPos[i]).lerp(handPos[i], 0.85f);
            drawSegment(wrist, guardTip, 1.75f, 1.75f, COLOR_SMOKE, flash, 0.1f, -1);
            drawSegment(new Vector3f(wrist).lerp(guardTip, 0.45f), new Vector3f(wrist).lerp(guardTip, 0.55f), 1.85f, 1.85f, COLOR_ORANGE, 0, 1.2f * flicker, -1);

            drawPart(handPos[i].x, handPos[i].y, handPos[i].z, 1.4f, 1.4f, 1.4f, yaw, 0, 0, COLOR_EMBER, flash, 0, -1);

            if (i == 1) drawGlow(getLowerPoint(new Vector3f()), 0.8f, pulse, COLOR_ORANGE);
        }

        if (hasHealthBar(1)) {
            Vector3f grip = new Vector3f(handPos[1]).fma(0.9f, downDir);
            drawSegment(new Vector3f(handPos[1]).fma(-0.8f, downDir), grip, 0.5f, 0.5f, COLOR_SMOKE, 0, 0.2f, -1);

            // The crossguard lies across the blade in the horizontal plane; when the blade is
            // nearly vertical the cross product vanishes and right is used.
            Vector3f across = new Vector3f(downDir).cross(0, 1, 0);
            if (across.lengthSquared() < 0.001f) across.set(right);
            across.normalize();
            drawSegment(new Vector3f(grip).fma(-1.2f, across), new Vector3f(grip).fma(1.2f, across), 0.45f, 0.45f, COLOR_SMOKE, 0, 0.2f, -1);

            drawSegment(grip, swordTip, 0.9f, 0.35f, COLOR_FLAME, 0, 1.8f * flicker, -1);

            drawSegment(new Vector3f(grip).fma(0.3f, downDir), new Vector3f(swordTip).fma(-0.3f, downDir), 0.5f, 0.45f, COLOR_YELLOW, 0, 2.4f, -1);
        }

        for (int i = 0; i < 2; ++i) {
            drawSegment(hipPos[i], kneePos[i], 2.0f, 2.0f, COLOR_DARK_RED, hurt, 0, -1);
            drawSegment(kneePos[i], footPos[i], 1.8f, 1.8f, COLOR_EMBER, hurt, 0, -1);

            drawPart(kneePos[i].x, kneePos[i].y, kneePos[i].z, 1.4f, 1.0f, 1.4f, yaw, 0, 0, COLOR_SMOKE, 0, 0.1f, -1);

            Vector3f calf = new Vector3f(kneePos[i]).fma(0.8f, forward).add(0, 0.3f, 0);
            drawPart(calf.x, calf.y, calf.z, 0.4f, 0.8f, 0.4f, yaw, -0.5f, 0, COLOR_SMOKE, 0, 0.1f, -1);

            drawPart(footPos[i].x, footPos[i].y + 0.4f, footPos[i].z, 1.9f, 0.8f, 2.6f, yaw, 0, 0, COLOR_EMBER, hurt, 0, -1);
            Vector3f toe = new Vector3f(footPos[i]).fma(1.2f, forward).add(0, 0.55f, 0);
            drawPart(toe.x, toe.y, toe.z, 1.7f, 0.3f, 0.6f, yaw, 0, 0, COLOR_SMOKE, hurt, 0.1f, -1);
        }

        // While inShot is set, attack telegraphs, hazard rings and the arrival ring are skipped.
        if (inShot) return;

        if (phase == Phase.SWEEP && stateTime < 1.55f) {
            float progress = Math.min(1f, stateTime / SWEEP_END_TIME);
            // Sweep telegraph: 17 rays from -88 to +88 degrees in 11-degree steps, each marked at
            // 6, 9, 12 and 15 units, brightening as the wind-up progresses.
            for (int i = -8; i <= 8; ++i) {
                double angle = Math.toRadians(i * 11);
                Vector3f direction = new Vector3f(right).mul((float) Math.sin(angle)).fma((float) Math.cos(angle), forward);
                for (int step = 2; step <= 5; ++step) {
                    Vector3f lick = new Vector3f(pos).fma(SWEEP_RANGE * step / 5f, direction);
                    float groundY = game.world.heightAt(lick.x, lick.y + 3f, lick.z) + 0.08f;
                    game.shapes.box(lick.x, groundY, lick.z, 0.8f, 0.1f, 0.8f, (float) angle, 1f, 0.45f, 0.15f, 0.5f + 1.2f * progress);
                }
            }
        }
        if (phase == Phase.SLAM && stateTime < 1.15f) {
            float progress = Math.min(1f, stateTime / SLAM_IMPACT_TIME);
            Vector3f start = new Vector3f(pos).fma(2f, forward);
            Vector3f end = new Vector3f(pos).fma(SLAM_MAX_DISTANCE, forward);
            drawBeam(start, end, 2.6f, 0xFF6A20, 0.6f + 1.4f * progress, 20);
        }
        if (phase == Phase.FIST && stateTime < 1.15f) {
            Vector3f ring = new Vector3f(pos).fma(4f, forward);
            // The fist ring shrinks from radius 11 to 8 as the impact approaches.
            drawRing(ring, 11f - 3f * Math.min(1f, stateTime / SLAM_IMPACT_TIME), 36, 0.6f, 0xFF6A20, 1.2f, game.time);
        }

        for (Burst spike : hazards) {
            // Before arming, a hazard shows a ring and six spokes growing to radius 3.4; after
            // arming, a yellow ring expands by 2 units and fades over 0.6 s.
            if (spike.age < SPIKE_DELAY) {
                float progress = spike.age / SPIKE_DELAY;
                drawRing(spike.position, 3.4f * (0.5f + 0.5f * progress), 20, 0.4f, 0xFF5010, 0.8f + 1.5f * progress, game.time * 2f);
                for (int i = 0; i < 6; ++i) {
                    double spoke = Math.PI * i / 3 + spike.position.x;
                    drawBeam(spike.position, new Vector3f(spike.position).add((float) Math.cos(spoke) * 3.4f * progress, 0, (float) Math.sin(spoke) * 3.4f * progress), 0.25f, COLOR_ORANGE, 1.5f, 3);
                }
            } else if (spike.age < 2.0f) {
                float progress = (spike.age - SPIKE_DELAY) / 0.6f;
                drawRing(spike.position, 3.4f + progress * 2.0f, 24, 0.5f, COLOR_YELLOW, 2f * (1f - progress), 0);
            }
        }

        if (phase == Phase.ARRIVE && stateTime < ARRIVE_DURATION) {
            drawRing(pos, 6f, 30, 0.8f, COLOR_ORANGE, 1.8f, game.time);
        }
    }

    @Override
    void renderGlow() {
        if (!active || rig == null || quiet) return;
        Vector3f eye = new Vector3f(getHandPoint(new Vector3f())).fma(3f, forward);
        SparkField.queueTintedPoint(eye.x, eye.y, eye.z, 9f, COLOR_ORANGE, 2f);
        SparkField.queueTintedPoint(headPos.x, headPos.y, headPos.z, 6f, 0xFF9040, 1.5f);
        if (hasHealthBar(1)) {
            Vector3f hand = new Vector3f(handPos[1]).fma(SLAM_REACH * 0.6f, downDir);
            SparkField.queueTintedPoint(hand.x, hand.y, hand.z, 12f, COLOR_FLAME, 2.4f);
        }
        for (Burst burst : hazards) {
            // Hazard glow brightens linearly to 2 until the hazard arms, then holds.
            SparkField.queueTintedPoint(burst.position.x, burst.position.y + 0.6f, burst.position.z, 7f, 0xFF7020, burst.age < SPIKE_DELAY ? burst.age / SPIKE_DELAY * 2f : 2f);
        }
    }

    @Override
    String describe() {
        // Compact one-line state string: phase, phase time, position, both raw health values and
        // hazard count.
        return String.format(Locale.ROOT, "%s %.2f %.2f,%.2f,%.2f %.0f %.0f p%d",
                phase, stateTime, pos.x, pos.y, pos.z, healthBars[0], healthBars[1], hazards.size());
    }

    @Override
    String getName() {
        return Localization.translate("boss.name.surtr");
    }
}
