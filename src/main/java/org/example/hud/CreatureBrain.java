/*
 * Runs role behaviour for troll, leader, healer, builder and shield creatures as a small state
 * machine keyed by the byte in enemy.action, and plays the particles, sounds and overlay shapes
 * tied to those states. chooseAction proposes an action, and tickRole advances actionTime and runs
 * the per-type tick, which writes its movement wishes (speeds, direction, yaw override, forced and
 * hold flags) into the shared EnemyAi.MoveState. Trolls tie a grunt to themselves through the pair
 * carrier.linkId / carried.heldBy and keep torn-up rocks in heldRocks by serial id, so every
 * interrupt, death and reset path has to unlink both sides. tickAll and renderEffects react to
 * action changes and timers, so effects also play where only the action values change, as on
 * clients. Several AgentState fields serve here as role timers and ids, and the scratch vectors
 * and poseBuffer are shared, so their contents last only until the next call that writes them.
 */
package org.example.hud;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.example.audio.Effects;
import org.example.audio.Voice;
import org.example.pathing.AgentState;
import org.example.pathing.Steering;
import org.example.pathing.SquadAssigner;
import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * All mutable state (link maps, scratch vectors, counters) belongs to the instance, and every
 * world access goes through the Game passed to the constructor.
 */
public final class CreatureBrain {

    // ===== Animation state (byte) — stored in Enemy.action =====
    static final byte IDLE = 0;
    // -- Troll --
    static final byte GRAB = 1;
    static final byte WINDUP = 2;
    static final byte THROW = 3;
    static final byte RECOIL = 4;
    static final byte STOMP = 5;
    static final byte STOMP_RECOVER = 6;
    static final byte RECOVER = 7;
    static final byte PURSUE = 8;
    // -- Leader --
    static final byte HORN = 10;
    // -- Healer --
    static final byte HEAL_TARGET = 12;
    static final byte HEAL_CAST = 13;
    // -- Builder --
    static final byte BUILD = 15;
    static final byte BUILD_DIG = 16;
    // -- Shield --
    static final byte DASH_PREP = 18;
    static final byte DASH = 19;

    // ===== Animation constants =====
    static final float HOLD_DELAY = 0.55f, SWAY_AMOUNT = 0.3f;
    /**
     * WINDUP_LOW is the second of WINDUP at which the rock is torn from the ground (throwCarried,
     * plus the dirt burst in tickAll), and RELEASE_TIME ends WINDUP; THROW_HEIGHT is compared with
     * actionTime, so it is how many seconds THROW lasts before throwRock launches.
     */
    static final float RELEASE_TIME = 1.1f, WINDUP_LOW = 0.6f, THROW_HEIGHT = 1.15f;
    /**
     * STOP_TIME is the STOMP wind-up in seconds; when actionTime reaches it the stomp lands.
     */
    static final float SLAM_TIME = 0.55f, STOP_TIME = 0.8f;

    // ===== Behavior thresholds =====
    static final float DASH_TIME = 0.7f, RAM_RANGE = 0.9f, HEAVY_SPEED = 3.5f;
    /**
     * ROAR_RANGE is both the distance beyond which a troll prefers a ranged throw and the score
     * limit in findThrowTarget; HIT_RANGE is the stomp radius against players, and damage falls
     * off linearly to its edge.
     */
    static final float ROAR_RANGE = 22, HIT_RANGE = 6.5f;
    static final float MELEE_RANGE = 3.6f;
    static final float SIGHT_RANGE = 22f;
    /**
     * Compared in tickCarry with seconds summed in agent.lastDistance, so a troll stuck in GRAB,
     * WINDUP or THROW for 45 s is interrupted.
     */
    static final float CHASE_LIMIT = 45f;
    static final float BUILD_RANGE = 16, LEAP_RANGE = 9, GRAB_RANGE = 1.5f;
    static final float SHOVE_RANGE = 2.8f, STEP_RANGE = 0.9f, HORN_TIME = 2.4f;
    static final float HEAL_RANGE = 16, BUILD_REACH = 22, DRAIN_RANGE = 18;
    static final float WIND_TIME = 0.6f, CHANT_RATE = 0.36f, CHANT_SCALE = 0.34f;
    /**
     * Caps ramp steps; buildRamp also stores this value in agent.phaseOffset to mark a finished
     * ramp, and chooseAction lets a builder roam once agent.frame reaches it.
     */
    static final int BUILD_FRAME_LIMIT = 40;

    // ===== Tuning =====
    static final float ROLE_COOLDOWN = 0.55f, ATTACK_COOLDOWN = 0.95f, BUILD_STEP_LIMIT = 1.0f;
    /**
     * Boolean.getBoolean reads the JVM system property once at class load and is true only when it
     * equals "true" ignoring case; when false, every debug print and cue marker here is skipped.
     */
    static final boolean DEBUG_ROLES = Boolean.getBoolean("cragnarok.debugRoles");

    final Game world;

    CreatureBrain(Game world) {
        this.world = world;
    }

    /**
     * Reused to avoid allocation: scratchA goes to holdPoint and offsetFromCreature in several
     * methods and scratchC to tryIntercept, so a returned reference must be used before the next
     * such call.
     */
    private final Vector3f scratchA = new Vector3f();
    private final Vector3f scratchB = new Vector3f();
    private final Vector3f scratchC = new Vector3f();
    /**
     * Maps a troll's serialId to the rock it holds, from the WINDUP tear-out until throwRock,
     * releaseHeldRock or updateHeldRock (once the rock is hidden) removes it; WINDUP checks this
     * map to choose between THROW and IDLE.
     */
    private final Map<Integer, Projectile> heldRocks = new HashMap<>();
    /**
     * Maps a healer's serialId to the handle from world.audio.playLoop; tickAll fades and drops
     * entries whose owner stopped healing, and clearAll stops all of them.
     */
    private final Map<Integer, Object> chantEffects = new HashMap<>();

    // Counters
    int grabThrows;
    /**
     * Tallies this class only increments: rocksThrown and grabThrows per throwRock outcome,
     * stompCount per stomp, hornCount per blast, healCount per ward picked, rampBlocks per voxel
     * placed, buildCount per finished unsticking job, dustTicks per spawnDust.
     */
    int rocksThrown;
    int stompCount;
    int hornCount;
    int healCount;
    int rampBlocks;
    int buildCount;
    int dustTicks;

    /**
     * Each chant loop is stopped before the map is cleared so none keeps playing without a handle;
     * clearing heldRocks only forgets the links, the rocks stay in world.projectiles.
     */
    void clearAll() {
        heldRocks.clear();
        for (Object v : chantEffects.values()) {
            world.audio.stop(v);
        }
        chantEffects.clear();
    }

    // ===== Math helpers =====

    // Local-space offset → world position, with creature yaw rotation
    static Vector3f offsetFromCreature(Enemy enemy, float x, float y, float z, Vector3f target) {
        // Rotates the offset by yaw around the vertical axis, x sideways and z forward, then adds
        // the position; y is not rotated. Example: yaw 0 gives (pos.x + x, pos.y + y, pos.z + z),
        // while yaw π/2 has cos 0 and sin 1, so forward z = 1 lands at pos.x − 1.
        final float cosYaw = (float) Math.cos(enemy.yaw);
        final float sinYaw = (float) Math.sin(enemy.yaw);
        return target.set(enemy.pos.x + cosYaw * x - sinYaw * z,
                enemy.pos.y + y,
                enemy.pos.z + sinYaw * x + cosYaw * z);
    }

    /**
     * Clamps to 0..1 and applies 3t² − 2t³ to ease in and out: 0.5 stays 0.5, 0.25 becomes
     * 0.15625.
     */
    private static float smoothstep(float value) {
        float clamped = Math.clamp(value, 0, 1);
        return clamped * clamped * (3 - 2 * clamped);
    }

    /**
     * Blends only the first three elements, so every array needs at least three.
     */
    private static void lerpArray(float[] a, float[] b, float t, float[] out) {
        for (int i = 0; i < 3; i++) {
            out[i] = a[i] + (b[i] - a[i]) * t;
        }
    }

    // ===== Pose: where the troll's right hand is during a throw =====

    // Poses we interpolate between
    private static final float[] POSE_BASE  = {1.05f, 0.55f, 1.05f};
    private static final float[] POSE_LOW   = {0.85f, 2.45f, -0.85f};
    private static final float[] POSE_RAISE = {0.55f, 1.7f, 1.9f};
    private static final float[] POSE_SWING = {0.75f, -1.45f, 1.45f};
    /**
     * computePose writes the chosen pose here instead of allocating, so the array is overwritten
     * on each call; each pose is a (sideways, up, forward) offset for offsetFromCreature.
     */
    private final float[] poseBuffer = new float[3];
    // Creature hit by the last raycastCreatures call
    Enemy aimedTarget;

    // Compute the troll's throwing-hand world position given its current action.
    public Vector3f computePose(Enemy enemy, Vector3f target) {
        // WINDUP holds the swing pose until WINDUP_LOW and eases to the base pose by RELEASE_TIME;
        // THROW eases base to low over 0.7 s; RECOIL moves low to raise in 0.16 s; any other
        // action uses the base pose.
        final float[] pose = poseBuffer;
        final float elapsed = enemy.actionTime;
        switch (enemy.action) {
            case WINDUP -> {
                if (elapsed < WINDUP_LOW) {
                    System.arraycopy(POSE_SWING, 0, pose, 0, 3);
                } else {
                    // Example: at 0.85 s the blend input is 0.25 / 0.5 = 0.5 and smoothstep keeps
                    // it, so the hand height is −1.45 + (0.55 + 1.45) × 0.5 = −0.45.
                    lerpArray(POSE_SWING, POSE_BASE, smoothstep((elapsed - WINDUP_LOW) / (RELEASE_TIME - WINDUP_LOW)), pose);
                }
            }
            case THROW -> {
                lerpArray(POSE_BASE, POSE_LOW, smoothstep(elapsed / 0.7f), pose);
                // Only after the 0.7 s blend does the hand shake, by up to 0.03 on x and y at 55
                // rad/s.
                float wobble = elapsed > 0.7f ? (float) Math.sin(elapsed * 55f) * 0.03f : 0f;
                pose[0] += wobble;
                pose[1] += wobble;
            }
            case RECOIL -> lerpArray(POSE_LOW, POSE_RAISE, smoothstep(elapsed / 0.16f), pose);
            default -> System.arraycopy(POSE_BASE, 0, pose, 0, 3);
        }
        // Callers pass rock.position or carried.pos as target, so the pose is written straight
        // into the object being pinned.
        return offsetFromCreature(enemy, pose[0], pose[1], pose[2], target);
    }

    // Point a healer casts from while healing or casting; a fixed offset for other actions.
    public static Vector3f holdPoint(Enemy enemy, Vector3f target) {
        // The healing offset sits higher and further forward, so beams, sight checks and casts
        // start from the hands.
        return enemy.action == HEAL_TARGET || enemy.action == HEAL_CAST
                ? offsetFromCreature(enemy, 0.42f, 1.55f, 0.75f, target)
                : offsetFromCreature(enemy, 0.5f, 1.25f, 0.3f, target);
    }

    // ===== Role decisions =====

    byte chooseAction(Enemy enemy, byte currentAction, EnemyAi.MoveState moveState) {
        // Returns the action to apply and never writes enemy.action; branches read currentAction
        // and enemy.action separately. Trolls and shields always get IDLE because tickTroll and
        // tickShield drive their states.
        AgentState agent = enemy.agent;
        if (enemy.despawned) {
            return STOMP_RECOVER;
        }
        // attack-state types are decided by the foe AI
        if (enemy.type.hasAttackState()) {
            // Attack-state types are handed entirely to the swarm logic; none of the cases below
            // apply to them.
            return world.ai.swarm.adjustAttackState(enemy, currentAction, moveState);
        }
        switch (enemy.type) {
            case TROLL, SHIELD -> {
                return IDLE;
            }
            case HEALER -> {
                // Example: a healer 10 units from its target gets STOMP_RECOVER whatever it is
                // doing; at 12 units a healing one gets IDLE and an idle one RECOVER.
                if (moveState.distance < 11.0f) {
                    return STOMP_RECOVER;
                }
                if (enemy.action == HEAL_TARGET || enemy.action == HEAL_CAST) {
                    return IDLE;
                }
                return currentAction == IDLE ? RECOVER : currentAction;
            }
            case LEADER -> {
                if (enemy.action == HORN) {
                    return IDLE;
                }
                // An idle leader gets RECOVER only when not stunned; otherwise currentAction comes
                // back unchanged.
                return currentAction == IDLE && !agent.isStunned() ? RECOVER : currentAction;
            }
            case BUILDER -> {
                // && binds tighter than ||: no creature to unstick (frames 0) and any of no path
                // with no ramp planned or mode 0, step count at BUILD_FRAME_LIMIT, or distance not
                // under 30 (NaN included). Example: frames 0, usesPath true, frame 5, distance 20
                // gives false, so PURSUE; any builder with a creature to unstick gets PURSUE.
                boolean roaming = agent.frames == 0
                        && (!moveState.usesPath && (!agent.wasGrounded || moveState.mode == 0)
                        || agent.frame >= BUILD_FRAME_LIMIT
                        || !(moveState.distance < 30.0f));
                if (roaming) {
                    return currentAction == IDLE ? RECOVER : currentAction;
                }
                return PURSUE;
            }
            default -> {
                // agent.ticks holds the serialId of a troll that claimed this creature while
                // pursuing it. While that troll lives, still pursues and still links to it, the
                // creature gets STOMP; once the link breaks, both marks are cleared and
                // currentAction is returned.
                if (agent.ticks != 0) {
                    Enemy watched = Steering.findById(world.creatures, agent.ticks);
                    if (watched == null || watched.dead || watched.action != PURSUE || watched.linkId != enemy.serialId) {
                        agent.ticks = 0;   // the pursuing troll gave up or is gone
                        agent.hitCount = 0;
                    } else {
                        return STOMP;
                    }
                }
                return currentAction;
            }
        }
    }

    /**
     * The clock advances before dispatch, so each per-type tick sees time including this frame;
     * despawned creatures are left untouched.
     */
    void tickRole(Enemy enemy, EnemyAi.MoveState moveState, float dt) {
        if (enemy.despawned) {
            return;
        }
        if (enemy.action != IDLE) {
            // setAction zeroes actionTime and IDLE never accumulates, so IDLE's time stays 0.
            enemy.actionTime += dt;
        }

        switch (enemy.type) {
            case TROLL -> tickTroll(enemy, moveState, dt);
            case BUILDER -> tickBuilder(enemy, moveState, dt);
            case SHIELD -> tickShield(enemy, moveState, dt);
            case LEADER -> tickLeader(enemy, moveState, dt);
            case HEALER -> tickHealer(enemy, moveState, dt);
            // Types with no role and no attack state do nothing here.
            default -> { if (enemy.type.hasAttackState()) world.ai.swarm.updateState(enemy, moveState, dt); }
        }
    }

    /**
     * Always zeroes actionTime, even when state equals the current action, so re-setting a state
     * restarts its timers; tickShield checks before calling to avoid that.
     */
    private void setAction(Enemy enemy, byte state) {
        // Skips logging of IDLE and DASH_PREP, which shields enter almost every cycle; the
        // distance prints −1 when aggroId is negative or no player exists.
        if (DEBUG_ROLES && state != enemy.action && state != IDLE && state != DASH_PREP) {
            System.out.printf(Locale.ROOT, "[role] f=%d %s#%d act %d (dist %.1f)%n",
                    world.frameCount, enemy.type, enemy.serialId, state,
                    enemy.aggroId >= 0 ? distanceToNearestPlayer(enemy) : -1f);
        }
        enemy.action = state;
        enemy.actionTime = 0;
    }

    // Distance to the nearest player, or -1 when there is none.
    private float distanceToNearestPlayer(Enemy enemy) {
        Game.TrackedEntity target = world.nearestPlayer(enemy.pos);
        return target == null ? -1f : target.getPosition().distance(enemy.pos);
    }

    /**
     * atan2(−dx, dz) is 0 for a point along +z and π/2 for a point along −x, the yaw at which
     * offsetFromCreature's +z points at (gx, gz).
     */
    private float facingAngle(Enemy enemy, float gx, float gz) {
        return (float) Math.atan2(-(gx - enemy.pos.x), gz - enemy.pos.z);
    }

    // ===== Per-type role ticks =====

    // ----- Troll: grabs creatures or rocks, throws them, stomps up close -----
    private void tickTroll(Enemy enemy, EnemyAi.MoveState moveState, float dt) {
        // IDLE stomps when close or starts a grab, a pursuit or a rock wind-up; GRAB leads to
        // THROW with a grunt or back to IDLE; WINDUP moves to THROW with a rock or to IDLE without
        // one; THROW ends in RECOIL through throwRock; PURSUE ends in GRAB or WINDUP; the
        // remaining states return to IDLE on timers.
        AgentState agent = enemy.agent;
        Vector3f target = moveState.targetPos;
        // Default is walking at type speed beyond 3.2 units; states that must stand set
        // forwardSpeed to 0 again.
        moveState.forwardSpeed = moveState.distance > 3.2f ? enemy.type.speed : 0;
        moveState.sideSpeed = 0;

        switch (enemy.action) {
            case IDLE -> {
                // Needs the target within 5.7, a height difference under 2.5 and turnTarget at or
                // below 0; stomp() sets turnTarget to 3.2, spacing stomps while it stays positive.
                if (moveState.distance < 5.7f && agent.turnTarget <= 0
                        && Math.abs(moveState.heightAboveTarget) < 2.5f) {
                    setAction(enemy, STOMP);
                    world.playSound(Effects.SoundEvent.BOSS_ROAR, enemy.pos, 0.55f, 1.75f);
                } else if (agent.turnRate <= 0 && agent.elapsed > 1.5f && moveState.hasSight
                        && (moveState.distance > ROAR_RANGE || moveState.usesPath || moveState.heightAboveTarget > 3.0f)
                        && moveState.distance < 75.0f) {
                    // Reached when the throw gate is open (turnRate at or below 0, over 1.5 s
                    // elapsed, sight, under 75 away) and the target is far, path-bound or over 3
                    // above; throwRock, failed grabs and beginThrow raise turnRate to close the
                    // gate.
                    Enemy nearby = findThrowTarget(enemy);
                    // tickCarry adds dt here while the troll is in GRAB, WINDUP or THROW and
                    // interrupts it at CHASE_LIMIT, so each attempt starts from zero.
                    agent.lastDistance = 0;   // carry timer
                    // Example: a free grunt 2 away is grabbed at once, one 10 away is chased, and
                    // with none inside the score limit the troll winds up a rock throw.
                    if (nearby != null && distanceBetween(enemy, nearby) < MELEE_RANGE) {
                        beginGrab(enemy, nearby);
                    } else if (nearby != null) {
                        setAction(enemy, PURSUE);
                        enemy.linkId = nearby.serialId;
                    } else {
                        setAction(enemy, WINDUP);
                    }
                }
            }
            case GRAB -> {
                moveState.forwardSpeed = 0;
                Enemy grabbed = Steering.findById(world.creatures, enemy.linkId);
                if (grabbed != null) {
                    moveState.yawOverride = facingAngle(enemy, grabbed.pos.x, grabbed.pos.z);
                }
                // The grab resolves after 0.3 s; 4.8 is looser than MELEE_RANGE so a grunt that
                // shuffled during the reach is still caught.
                if (enemy.actionTime >= 0.3f) {
                    if (grabbed != null && isGrabbable(grabbed) && distanceBetween(enemy, grabbed) < 4.8f) {
                        // heldBy and tumbleState 1 make attachToCarrier pin the grunt each tick
                        // and make isGrabbable reject it for other trolls.
                        grabbed.heldBy = enemy.serialId;
                        grabbed.action = IDLE;
                        grabbed.tumbleState = 1;
                        grabbed.grabTime = 0;
                        setAction(enemy, THROW);
                        playRoarAt(enemy);
                        world.playSound(Effects.SoundEvent.STONE_GRAB, enemy.pos, 0.8f, 0.8f);
                    } else {
                        // On a miss the link is cleared and turnRate 1.5 closes the IDLE throw
                        // gate again.
                        enemy.linkId = 0;
                        setAction(enemy, IDLE);
                        agent.turnRate = 1.5f;
                    }
                }
            }
            case WINDUP -> {
                moveState.forwardSpeed = 0;
                moveState.yawOverride = facingAngle(enemy, target.x, target.z);
                // Fires once, on the tick whose interval crosses WINDUP_LOW. Example with dt
                // 0.016: at 0.608 the previous time is 0.592, so the rock spawns; at 0.624 the
                // previous is 0.608 and nothing happens.
                if (enemy.actionTime >= WINDUP_LOW && enemy.actionTime - dt < WINDUP_LOW) {
                    throwCarried(enemy, moveState);
                }
                if (enemy.actionTime >= RELEASE_TIME) {
                    // A rock is present only if throwCarried ran and updateHeldRock has not
                    // dropped it after it shattered.
                    if (heldRocks.containsKey(enemy.serialId)) {
                        setAction(enemy, THROW);
                        playRoarAt(enemy);
                    } else {
                        setAction(enemy, IDLE);
                    }
                }
            }
            // Covers both rock and grunt throws; a carried grunt is pinned by attachToCarrier
            // rather than here.
            case THROW -> {
                moveState.forwardSpeed = 0;
                moveState.yawOverride = facingAngle(enemy, target.x, target.z);
                updateHeldRock(enemy);
                // throwRock runs before setAction(RECOIL), so the release uses THROW's final hand
                // pose.
                if (enemy.actionTime >= THROW_HEIGHT) {
                    throwRock(enemy, moveState);
                    setAction(enemy, RECOIL);
                }
            }
            case RECOIL -> {
                moveState.forwardSpeed = 0;
                if (enemy.actionTime >= 0.55f) {
                    setAction(enemy, IDLE);
                }
            }
            case STOMP -> {
                moveState.forwardSpeed = 0;
                moveState.yawOverride = facingAngle(enemy, target.x, target.z);
                // The state changes before stomp() runs, so STOMP_RECOVER's effects start on the
                // landing tick.
                if (enemy.actionTime >= STOP_TIME) {
                    setAction(enemy, STOMP_RECOVER);
                    stomp(enemy);
                }
            }
            case STOMP_RECOVER, RECOVER -> {
                moveState.forwardSpeed = 0;
                // STOMP_RECOVER lasts 0.7 s and RECOVER (from beginThrow) 0.9 s.
                if (enemy.actionTime >= (enemy.action == STOMP_RECOVER ? 0.7f : 0.9f)) {
                    setAction(enemy, IDLE);
                }
            }
            case PURSUE -> {
                Enemy victim = Steering.findById(world.creatures, enemy.linkId);
                // The chase gives up after 3.5 s or when the grunt is gone or no longer grabbable,
                // falling back to a rock throw.
                if (victim == null || !isGrabbable(victim) || enemy.actionTime > 3.5f) {
                    enemy.linkId = 0;
                    setAction(enemy, WINDUP);
                } else {
                    float distance = distanceBetween(enemy, victim);
                    if (distance < MELEE_RANGE) {
                        beginGrab(enemy, victim);
                    } else {
                        // Divided by the horizontal distance, at least MELEE_RANGE in this branch,
                        // so the direction is a unit vector.
                        moveState.dirX = (victim.pos.x - enemy.pos.x) / distance;
                        moveState.dirZ = (victim.pos.z - enemy.pos.z) / distance;
                        moveState.forwardSpeed = enemy.type.speed * 1.15f;
                        moveState.forced = true;
                        moveState.yawOverride = facingAngle(enemy, victim.pos.x, victim.pos.z);
                        // Each chase tick stuns the grunt at least 0.5 s so it stops, and marks it
                        // with the troll's serialId in ticks and hitCount, which chooseAction's
                        // default branch reads to return STOMP.
                        victim.agent.stunTimer = Math.max(victim.agent.stunTimer, 0.5f);
                        // Zeroed only on the first tick a new troll claims the grunt.
                        if (victim.agent.ticks != enemy.serialId) {
                            victim.agent.cooldown = 0;
                        }
                        victim.agent.ticks = enemy.serialId;
                        victim.agent.hitCount = enemy.serialId;
                    }
                }
            }
            // Any action byte not listed here, whoever set it, returns the troll to IDLE.
            default -> setAction(enemy, IDLE);
        }
        moveState.forced = moveState.forced || enemy.action == PURSUE;
    }

    private void playRoarAt(Enemy enemy) {
        // Pitch 1.45, 1.50 or 1.55 by serial id modulo 3, so several trolls do not roar in unison.
        world.playSound(Effects.SoundEvent.BOSS_ROAR, enemy.pos, 0.9f, 1.45f + (enemy.serialId % 3) * 0.05f);
    }

    private static float distanceBetween(Enemy a, Enemy b) {
        return (float) Math.hypot(a.pos.x - b.pos.x, a.pos.z - b.pos.z);
    }

    private boolean isGrabbable(Enemy other) {
        // Alive, a grunt, not carried, not in flight (thrownTime at most 0) and not tumbling;
        // throwRock's 0.001 thrownTime and attachToCarrier's tumbleState 1 both exclude it.
        return !other.dead && other.type.isGrunt() && other.heldBy == 0
                && other.thrownTime <= 0 && other.tumbleState == 0;
    }

    /**
     * Scores each free grunt by horizontal distance plus height difference, keeps the lowest under
     * ROAR_RANGE and skips grunts another troll links to. Example: 10 away and 3 above scores 13
     * and beats 15 away on level ground. The nested loop makes the cost quadratic in creature
     * count.
     */
    private Enemy findThrowTarget(Enemy self) {
        Enemy best = null;
        float bestDist = ROAR_RANGE;
        for (Enemy other : world.creatures) {
            if (DEBUG_ROLES && other.type.isGrunt()) {
                System.out.printf(Locale.ROOT, "[ammo] #%d dist %.1f dead %b held %d thrown %.2f tumble %d ground %b%n",
                        other.serialId, distanceBetween(self, other), other.dead, other.heldBy,
                        other.thrownTime, other.tumbleState, other.grounded);
            }
            if (!isGrabbable(other)) {
                continue;
            }
            boolean taken = false;
            for (Enemy claim : world.creatures) {
                if (claim != self && claim.type == Enemy.Type.TROLL && claim.linkId == other.serialId) {
                    taken = true;
                }
            }
            if (taken) {
                continue;
            }
            // horizontal distance plus height difference
            float dist = distanceBetween(self, other) + Math.abs(other.pos.y - self.pos.y);
            // Strict comparison: on a tie the earlier creature in world.creatures wins, and a
            // score of exactly 22 never qualifies.
            if (dist < bestDist) {
                bestDist = dist;
                best = other;
            }
        }
        return best;
    }

    private void beginGrab(Enemy self, Enemy other) {
        setAction(self, GRAB);
        self.linkId = other.serialId;   // grab target
    }

    // Tear a rock out of the ground in front of the troll and hold it in the throwing hand
    private void throwCarried(Enemy self, EnemyAi.MoveState moveState) {
        // The tear-out point lies 1.6 ahead, 0.5 to the side and 0.2 below the feet; debris, shake
        // and sounds use it, while the rock appears at the hand.
        Vector3f pose = offsetFromCreature(self, 0.5f, -self.type.halfHeight - 0.2f, 1.6f, new Vector3f());
        final int afterburnFrames = 3;
        world.debris.ring(pose, 1.2f, 2);
        world.camera.shake(pose, 4, 10);
        // Starts 0.3 above the hand with zero velocity, the offset updateHeldRock keeps while
        // carrying.
        Projectile rock = new Projectile(5, false, computePose(self, new Vector3f()).add(0, 0.3f, 0), new Vector3f(), 24, 30.0f);
        rock.speed = 0.28f;
        rock.visible = true;
        // rockImpact skips this creature when pushing bodies, so a troll is not knocked back by
        // its own rock.
        rock.model = self;   // owner
        rock.lifeFrames = afterburnFrames;
        world.projectiles.add(rock);
        // Registering the rock lets WINDUP move on to THROW and lets throwRock find it.
        heldRocks.put(self.serialId, rock);
        world.playSound(Effects.SoundEvent.DEBRIS_HEAVY, pose, 1.0f, 0.7f);
        world.playSound(Effects.SoundEvent.STONE_GRAB, pose, 0.9f, 0.7f);
    }

    // Keep the held rock in the throwing hand every tick
    private void updateHeldRock(Enemy self) {
        Projectile rock = heldRocks.get(self.serialId);
        if (rock == null) {
            return;
        }
        // A hidden rock already shattered in rockImpact, so the link is dropped and nothing is
        // thrown.
        if (rock.hidden) {
            heldRocks.remove(self.serialId);
            return;
        }
        // Writes the hand pose straight into rock.position; zero velocity and mass at least 5 mean
        // rockImpact's move step, which needs positive mass, leaves it where the hand put it.
        computePose(self, rock.position).add(0, 0.3f, 0);
        rock.velocity.zero();
        rock.mass = Math.max(rock.mass, 5f);
    }

    // ===== Carried and airborne bodies =====

    // Carried body is pinned to its carrier's hand and takes the carrier's velocity;
    // once the carrier lets go it is released.
    void attachToCarrier(Enemy carried, float dt) {
        // Requires a living carrier linking back through linkId and in GRAB, THROW or RECOIL;
        // otherwise the body is released with forward 2 and up 3.
        Enemy carrier = Steering.findById(world.creatures, carried.heldBy);
        boolean stillHeld = carrier != null && !carrier.dead && carrier.linkId == carried.serialId
                && (carrier.action == THROW || carrier.action == GRAB || carrier.action == RECOIL);
        if (!stillHeld) {
            releaseCarried(carried, carrier, 2f, 3f);
            return;
        }
        // Hangs 0.25 below the hand and copies the carrier's velocity so physics keeps it near the
        // hand between pins.
        computePose(carrier, carried.pos).add(0, -0.25f, 0);
        carried.velocity.set(carrier.velocity);
        carried.tumbleState = 1;
        // A quarter turn (π/2) from the carrier's yaw, so the body lies crosswise in the hand.
        carried.yaw = carrier.yaw + 1.5707964f + 0f;
        // serialId offsets the phase so several carried bodies do not sway in step.
        carried.carrySwayX = -0.4f + (float) Math.sin(world.time * 17 + carried.serialId) * 0.25f;
        carried.carrySwayY = (float) Math.sin(world.time * 13 + carried.serialId) * 0.3f;
        carried.grounded = false;
        // Held at 0.6 s or more while carried, so the ability stays unavailable for a moment after
        // release.
        carried.abilityCooldown = Math.max(carried.abilityCooldown, 0.6f);
    }

    // Cut a carried body loose: launch it forward (+carrier velocity) with an upward kick
    private void releaseCarried(Enemy carried, Enemy carrier, float forward, float up) {
        // Clears heldBy and thrownTime so the body counts as free and not airborne. Launch is
        // facing × forward plus carrier velocity, with up vertical. Example: a still carrier at
        // yaw 0 with forward 2 and up 3 gives (0, 3, 2); with no carrier only the upward push
        // remains.
        carried.heldBy = 0;
        carried.thrownTime = 0;
        float heading = carrier != null ? -(float) Math.sin(carrier.yaw) : 0;
        float headingZ = carrier != null ? (float) Math.cos(carrier.yaw) : 0;
        world.creatureController.setupLeap(carried,
                heading * forward + (carrier != null ? carrier.velocity.x : 0),
                up,
                headingZ * forward + (carrier != null ? carrier.velocity.z : 0),
                0.4f);
        // The back link is cleared only if the carrier still points at this body.
        if (carrier != null && carrier.linkId == carried.serialId) {
            carrier.linkId = 0;
        }
    }

    private void throwRock(Enemy self, EnemyAi.MoveState moveState) {
        Vector3f origin = computePose(self, new Vector3f());
        // Flight time grows with distance, clamped: 20 units gives 1.375 s, 5 units 0.906 raised
        // to 0.95, and 50 units 2.31 capped at 1.9.
        float flight = Math.clamp(0.75f + moveState.distance / 32, 0.95f, 1.9f);
        float gravity = 30.0f * world.terrain.physics.gravity;
        // Aims 0.7 below the target and leads along the troll's facing by half the flight time.
        Vector3f aim = new Vector3f(moveState.targetPos)
                .add(self.facing.x * flight * 0.5f, -0.7f, self.facing.z * flight * 0.5f);
        float vx = (aim.x - origin.x) / flight, vz = (aim.z - origin.z) / flight;
        // Solves for a launch that reaches aim after flight seconds under constant downward
        // acceleration gravity: horizontal speed is distance over time, vertical adds ½·g·t²
        // before dividing by t.
        float vy = (aim.y - origin.y + 0.5f * gravity * flight * flight) / flight;
        // turnRate 6, 7 or 8 by serial id keeps the IDLE throw gate closed after a throw.
        self.agent.turnRate = 6 + self.serialId % 3;
        Projectile held = heldRocks.remove(self.serialId);
        Enemy carried = Steering.findById(world.creatures, self.linkId);
        // A held rock is launched first; only without one is a carried grunt thrown. linkId is
        // cleared either way.
        if (held != null && !held.hidden) {
            held.visible = false;
            held.position.set(origin).add(0, 0.3f, 0);
            held.velocity.set(vx, vy, vz);
            rocksThrown++;
        } else if (carried != null && carried.heldBy == self.serialId) {
            carried.heldBy = 0;
            carried.pos.set(origin).add(0, -0.25f, 0);
            // The grunt leaves from 0.25 below the hand, where attachToCarrier kept it, with the
            // same velocity a rock would get.
            world.creatureController.setupLeap(carried, vx, vy, vz, 1);
            carried.agent.swimming = false;
            // The tiny positive thrownTime marks the grunt airborne for isGrabbable and tickAll;
            // swimming false resets the one-hit flag updateAirborne uses for this flight.
            carried.thrownTime = 0.001f;
            grabThrows++;
        }
        self.linkId = 0;
        world.playSound(Effects.SoundEvent.ROCK_THROW, origin, 0.9f, 1.25f);
        world.playSound(Effects.SoundEvent.WIND_GUST, origin, 0.5f, 1.6f);   // whoosh at launch
    }

    // ===== Thrown bodies hitting players =====

    // Thrown body in flight: hits a player it passes through, then splashes on landing
    void updateAirborne(Enemy thrown, boolean thrownByHuskarl, float dt) {
        // A direct hit is tested against each player as a vertical segment from 1.6 below the eye
        // point to the eye point; once the body lands or flies over 6 s, a splash hits nearby
        // players unless a direct hit already happened.
        thrown.thrownTime += dt;
        AgentState agent = thrown.agent;
        if (!agent.swimming) {
            for (Game.TrackedEntity player : world.players) {
                Vector3f eyes = player.getPosition();
                float dx = thrown.pos.x - eyes.x, dz = thrown.pos.z - eyes.z;
                // Clamping the body's height into the segment gives its nearest point, so dy is 0
                // when level with the player; 2.25 is a 1.5 radius squared.
                float dy = thrown.pos.y - Math.clamp(thrown.pos.y, eyes.y - 1.6f, eyes.y);
                if (dx * dx + dy * dy + dz * dz > 2.25f) continue;
                // direct hit: knockback along the flight direction
                float speed = (float) Math.hypot(thrown.velocity.x, thrown.velocity.z) + 0.001f;
                // 16 damage, knockback 13 along the horizontal flight direction and 6 up; the
                // added 0.001 keeps the division defined for a body falling straight down.
                sendHit(player.getId(), 16f, new Vector3f(
                                thrown.velocity.x / speed * 13f, 6f, thrown.velocity.z / speed * 13f),
                        101, thrown.pos);
                agent.swimming = true;   // consumed: no repeat hits this flight
                // The body bounces back at 30 % of its horizontal speed.
                thrown.velocity.x *= -0.3f;
                thrown.velocity.z *= -0.3f;
                thrown.lastVelocity.set(thrown.velocity);
                world.playSound(Effects.SoundEvent.BODY_THUD, thrown.pos, 1.0f, 0.8f);
                break;
            }
        }
        // landed (or flew too long): splash nearby players
        boolean impact = thrown.tumbleState != 1
                || thrown.thrownTime > 6.0f;
        // While tumbleState is still 1 and under 6 s the method stops here, so splash and landing
        // happen once.
        if (!impact) {
            return;
        }
        if (!agent.swimming) {
            for (Game.TrackedEntity player : world.players) {
                Vector3f eyes = player.getPosition();
                float dx = eyes.x - thrown.pos.x, dz = eyes.z - thrown.pos.z;
                float distance = (float) Math.sqrt(dx * dx + dz * dz);
                // Needs a player within 2.8 horizontally whose feet (eye minus 1.6) are within 2
                // of the body's bottom.
                if (distance > 2.8f || Math.abs(eyes.y - 1.6f - (thrown.pos.y - thrown.type.halfHeight)) > 2) {
                    continue;
                }
                // Example: 1.4 away gives strength 0.5, damage 9 × 0.75 = 6.75, push 4.5 sideways
                // and 5.5 up; at 2.8 damage is 4.5 with only the upward 4.
                float strength = 1 - distance / 2.8f;
                // Too close for a direction, so the push goes along +x with distance 1, keeping
                // the strength already computed.
                if (distance < 0.1f) {
                    dx = 1;
                    distance = 1;
                }
                sendHit(player.getId(), 9f * (0.5f + 0.5f * strength),
                        new Vector3f(dx / distance * 9 * strength, 4 + 3 * strength, dz / distance * 9 * strength),
                        101, thrown.pos);
            }
        }
        world.playSound(Effects.SoundEvent.BODY_THUD, thrown.pos, 1f, 0.62f);
        world.camera.shake(thrown.pos, 3.5f, 8);
        // Zeroing thrownTime ends the throw (tickAll then plays the landing ring); the body is
        // stunned at least 5 s and its ability cooldown capped at 0.8.
        thrown.thrownTime = 0;
        agent.swimming = false;
        agent.stunTimer = Math.max(agent.stunTimer, 5);
        thrown.abilityCooldown = Math.min(thrown.abilityCooldown, 0.8f);
    }

    // ===== Stomp and hits =====

    private void stomp(Enemy self) {
        // The impact point is on the ground 1.5 in front of the feet; players and creatures are
        // measured from it.
        Vector3f origin = offsetFromCreature(self, 0, -self.type.halfHeight, 1.5f, new Vector3f());
        for (Game.TrackedEntity player : world.players) {
            Vector3f eyes = player.getPosition();
            float dx = eyes.x - origin.x, dz = eyes.z - origin.z;
            float distance = (float) Math.sqrt(dx * dx + dz * dz);
            // Counts players within HIT_RANGE horizontally whose feet are within 2.5 of the impact
            // height.
            if (distance > HIT_RANGE || Math.abs(eyes.y - 1.6f - origin.y) > 2.5f) {
                continue;
            }
            // Example: 3.25 away gives strength 0.5, so 8 + 9 = 17 damage, push 12 outward and 9.5
            // up; at the edge 8 damage, 8 out, 7 up.
            float strength = 1 - distance / HIT_RANGE;
            if (distance < 0.1f) {   // standing on the troll: shove straight out along its facing
                dx = -(float) Math.sin(self.yaw);
                dz = (float) Math.cos(self.yaw);
                distance = 1;
            }
            sendHit(player.getId(), 8 + 18 * strength,
                    new Vector3f(dx / distance * (8 + 8 * strength), 7 + 5 * strength, dz / distance * (8 + 8 * strength)),
                    EntityIcons.enemyCode(self.type), origin);  // knockdown scaled by distance
        }
        for (Enemy other : world.creatures) {
            // knock back other ground creatures, except trolls and carried bodies
            if (other == self || other.dead || !other.type.ground || other.type == Enemy.Type.TROLL || other.heldBy != 0) {
                continue;
            }
            // Ground creatures within 5 get a fixed 7 outward and 6 up added to velocity, no
            // damage and no falloff.
            float dx = other.pos.x - origin.x, dz = other.pos.z - origin.z;
            float distance = (float) Math.sqrt(dx * dx + dz * dz);
            if (distance > 5) {
                continue;
            }
            if (distance < 0.1f) {
                dx = 1;
                distance = 1;
            }
            other.velocity.add(dx / distance * 7f, 6f, dz / distance * 7f);
        }
        world.debris.ring(new Vector3f(origin).add(0, -0.4f, 0), 1.3f, 3);
        world.camera.shake(origin, 7, 16);
        world.playSound(Effects.SoundEvent.BOSS_STEP, origin, 1.0f, 1.2f);
        world.playSound(Effects.SoundEvent.STOMP, origin, 0.9f, 0.8f);
        // IDLE only stomps while turnTarget is at or below 0.
        self.agent.turnTarget = 3.2f;
        stompCount++;
    }

    // Apply a hit to the local player directly, or forward it to a live remote player.
    void sendHit(int targetId, float amount, Vector3f knockback, int cause, Vector3f source) {
        // world.hitCause is set only around the damage call and reset to −1 after, so damage
        // handling can read the cause during the call.
        if (targetId == world.localPlayerId()) {
            // A local player is damaged here only when world.isHost() holds and health is
            // positive.
            if (!world.isHost() || world.localPlayer.health <= 0) {   // dead players take no hits
                return;
            }
            world.localPlayer.addImpulse(knockback.x, knockback.y, knockback.z);
            world.attackerId = -1;
            world.hitCause = cause;
            world.combat.takeDamage(amount);
            world.hitCause = -1;
            return;
        }
        // A remote target needs a network, a known id and a live player; otherwise the hit is
        // dropped.
        RemotePlayer remote = world.network == null ? null : world.network.playerById(targetId);
        if (remote == null || !remote.isAlive()) {
            return;
        }
        world.hitCause = cause;
        world.combat.applyDamageTo(remote.playerId, amount, knockback, -1, source);
        world.hitCause = -1;
    }

    // ----- Leader: blows a horn to rally nearby creatures -----
    private void tickLeader(Enemy enemy, EnemyAi.MoveState moveState, float dt) {
        // Walks in mode 1 or beyond 14. HORN freezes the leader for HORN_TIME and returns early;
        // otherwise it may start a horn and still shoot or strike in the same tick.
        AgentState agent = enemy.agent;
        moveState.forwardSpeed = moveState.mode == 1 || moveState.distance > 14 ? enemy.type.speed : 0;
        if (enemy.action == HORN) {
            moveState.forwardSpeed = 0;
            moveState.yawOverride = facingAngle(enemy, moveState.targetPos.x, moveState.targetPos.z);
            // the horn sounds partway through the action
            if (enemy.actionTime >= 0.9f && enemy.actionTime - world.frameDelta < 0.9f) {
                // Triggers once as actionTime crosses 0.9, using world.frameDelta as the tick
                // length.
                world.playSound(Effects.SoundEvent.LEADER_HORN, enemy.pos, 1.0f, 0.95f + (enemy.serialId % 4) * 0.03f);
                SquadAssigner.alertNearby(enemy, world.creatures);
                hornCount++;
            }
            if (enemy.actionTime >= HORN_TIME) {
                setAction(enemy, IDLE);
                // turnRate 16 to 19 by serial id keeps the horn check closed for a while.
                agent.turnRate = 16 + enemy.serialId % 4;
            }
            return;
        }
        if (agent.turnRate <= 0 && (moveState.hasSight || moveState.distance < 40.0f)) {
            // swarmers are creatures whose hitCount equals this leader's serialId, close those
            // within 9 (81 squared), rovers any live creature within 34.
            int swarmers = 0, close = 0, rovers = 0;
            for (Enemy other : world.creatures) {
                if (other == enemy || other.dead) {
                    continue;
                }
                float gap = other.pos.distanceSquared(enemy.pos);
                if (other.agent.hitCount == enemy.serialId) {
                    swarmers++;
                    if (gap < 9 * 9) {
                        close++;
                    }
                }
                if (gap < 34 * 34) {
                    rovers++;
                }
            }
            // not tracking: horn when followers are missing or gathered; else when a crowd is near
            boolean struggling = !agent.tracking ? (swarmers == 0 || close >= swarmers * 0.6f || agent.elapsed > 5.0f) : rovers >= 3;
            // Not tracking: blow when no followers are marked, at least 60 % are close, or over 5
            // s elapsed; tracking: when three or more creatures are within 34. Example: 5
            // followers with 3 close gives 3 ≥ 3.0, so it blows.
            if (struggling) {
                setAction(enemy, HORN);
            }
        }
        // ranged attack at the target
        if (enemy.abilityCooldown <= 0 && moveState.hasSight
                && moveState.distance < 40.0f && moveState.distance > 4.0f) {
            // Only between 4 and 40 with sight, then 2.8 to 3.8 s before the next shot.
            world.enemyAi.fireShot(enemy, moveState.targetPos, 2, 21, 12, 0);
            enemy.abilityCooldown = 2.8f + world.random.nextFloat();
        }
        // melee hit when the target is close
        if (moveState.distance < 2.7f && enemy.actionCooldown <= 0) {
            // Melee inside 2.7 on a 1.1 s cooldown, independent of the ranged shot.
            world.enemyAi.strikeTarget(enemy, 16, 10);
            enemy.actionCooldown = 1.1f;
        }
    }

    // ----- Healer: heals the most wounded creature in sight, casts at the target otherwise -----
    private void tickHealer(Enemy enemy, EnemyAi.MoveState moveState, float dt) {
        // Three modes: channelling on a ward (HEAL_TARGET), winding up a cast (HEAL_CAST), or
        // choosing; the first two return early, so only one runs per tick.
        AgentState agent = enemy.agent;
        moveState.forwardSpeed = moveState.mode == 1 || moveState.distance > 18.0f ? enemy.type.speed : 0;
        if (enemy.action == HEAL_TARGET) {
            Enemy ward = Steering.findById(world.creatures, enemy.linkId);
            // keep channelling while the ward is alive, hurt and close
            boolean channel = ward != null && !ward.dead && ward.health < ward.maxHealth
                    && ward.pos.distance(enemy.pos) < 22.0f && agent.state != 6;
            // Sight is rechecked only while turnTarget is at or below 0, then turnTarget is set to
            // 0.25 so the ray is skipped while it stays positive; the other checks run every tick.
            if (channel && agent.turnTarget <= 0) {   // line-of-sight check every 0.25s
                agent.turnTarget = 0.25f;
                Vector3f casting = holdPoint(enemy, scratchA);
                channel = world.terrain.hasLineOfSight(casting.x, casting.y, casting.z,
                        ward.pos.x, ward.pos.y, ward.pos.z);
            }
            // Ends when the ward is gone, dead, fully healed, 22 or more away, agent.state is 6,
            // or sight fails; turnRate 0.4 then delays the next ward search.
            if (!channel) {
                setAction(enemy, IDLE);
                enemy.linkId = 0;
                agent.turnRate = 0.4f;
                return;
            }
            // Heals 22 per second, capped at maxHealth: with dt 0.05 the ward gains 1.1.
            ward.health = Math.min(ward.maxHealth, ward.health + 22 * dt);
            moveState.forwardSpeed = 0;
            moveState.yawOverride = facingAngle(enemy, ward.pos.x, ward.pos.z);
            return;
        }
        if (enemy.action == HEAL_CAST) {
            moveState.forwardSpeed = 0;
            moveState.yawOverride = facingAngle(enemy, moveState.targetPos.x, moveState.targetPos.z);
            // After WIND_TIME, enemy.pos is moved to the hold point for the fireShot call and
            // restored right after, so the shot leaves the hands.
            if (enemy.actionTime >= WIND_TIME) {
                Vector3f casting = holdPoint(enemy, new Vector3f());
                Vector3f at = new Vector3f(enemy.pos);
                enemy.pos.set(casting);
                world.enemyAi.fireShot(enemy, moveState.targetPos, 1, 17, 10, 0);  // cast from the hands
                enemy.pos.set(at);
                setAction(enemy, IDLE);
                enemy.abilityCooldown = 3.5f + world.random.nextFloat();
            }
            return;
        }
        // While agent.state is 6 the healer neither picks a ward nor casts.
        if (agent.state == 6) {
            return;
        }
        if (agent.turnRate <= 0) {
            // Searches only when turnRate is at or below 0, then waits 0.5; skips itself, dead and
            // carried creatures and anything over 18 away (324 squared).
            agent.turnRate = 0.5f;
            Enemy pick = null;
            // Lowest fraction below 0.92 wins: creatures at 0.5 and 0.8 in range and sight give
            // the 0.5 one; one at 0.95 is never picked.
            float bestFraction = 0.92f;   // only creatures below this health fraction
            Vector3f casting = holdPoint(enemy, scratchA);
            for (Enemy other : world.creatures) {
                if (other == enemy || other.dead || other.heldBy != 0
                        || other.pos.distanceSquared(enemy.pos) > 18 * 18) {
                    continue;
                }
                float fraction = other.health / other.maxHealth;
                if (fraction < bestFraction && world.terrain.hasLineOfSight(casting.x, casting.y, casting.z,
                        other.pos.x, other.pos.y, other.pos.z)) {
                    bestFraction = fraction;
                    pick = other;
                }
            }
            // Picking a ward returns at once, so no cast starts in the same tick.
            if (pick != null) {
                setAction(enemy, HEAL_TARGET);
                enemy.linkId = pick.serialId;
                healCount++;
                return;
            }
        }
        // Casting needs ability cooldown at 0, sight and a distance between 9 and 40.
        if (enemy.abilityCooldown <= 0 && moveState.hasSight && moveState.distance < 40.0f
                && moveState.distance > 9) {
            setAction(enemy, HEAL_CAST);
        }
    }

    // ----- Builder: builds ramps toward an unreachable target and helps other creatures along -----
    private void tickBuilder(Enemy enemy, EnemyAi.MoveState moveState, float dt) {
        // Each tick ends short build poses, strikes a close target, then either unsticks a nearby
        // creature (agent.frames holds its serialId) or works on a ramp toward the target.
        AgentState agent = enemy.agent;
        moveState.forwardSpeed = moveState.mode == 1 || moveState.distance > 13.0f ? enemy.type.speed : 0;
        // build and dig poses end after a short moment
        if ((enemy.action == BUILD || enemy.action == BUILD_DIG) && enemy.actionTime >= 0.34f) {
            // BUILD and BUILD_DIG are brief poses that return to IDLE after 0.34 s.
            setAction(enemy, IDLE);
        }
        // melee hit when the target is close
        if (moveState.distance < 2.4f && enemy.actionCooldown <= 0) {
            // Melee inside 2.4 on a 1.1 s cooldown, shown with the dig pose.
            world.enemyAi.strikeTarget(enemy, 10, 8);
            enemy.actionCooldown = 1.1f;
            setAction(enemy, BUILD_DIG);
        }
        // once a second, pick the closest ground creature worth helping
        if (agent.turnRate <= 0 && agent.frames == 0) {
            // Runs when turnRate reaches 0 and no job is assigned, then waits 1; takes the nearest
            // ground creature within 16 (256 squared) stuck over 2.5 s, excluding builders and
            // carried bodies.
            agent.turnRate = 1;
            float bestDist = 256.0f;
            for (Enemy other : world.creatures) {
                if (other == enemy || other.dead || !other.type.ground || other.type == Enemy.Type.BUILDER || other.heldBy != 0) {
                    continue;
                }
                float gap = other.pos.distanceSquared(enemy.pos);
                if (gap < bestDist && world.enemyAi.stuckSeconds(other) > 2.5f) {
                    bestDist = gap;
                    agent.frames = other.serialId;
                    // Keeps the ramp step count below BUILD_FRAME_LIMIT.
                    agent.frame = Math.min(agent.frame, BUILD_FRAME_LIMIT - 1);
                }
            }
        }
        Enemy prod = agent.frames != 0 ? Steering.findById(world.creatures, agent.frames) : null;
        // A vanished or dead creature ends the job.
        if (agent.frames != 0 && (prod == null || prod.dead)) {
            agent.frames = 0;
        }
        if (prod != null) {
            float dx = prod.pos.x - enemy.pos.x, dz = prod.pos.z - enemy.pos.z;
            float distance = (float) Math.sqrt(dx * dx + dz * dz) + 0.0001f;
            moveState.yawOverride = facingAngle(enemy, prod.pos.x, prod.pos.z);
            // Beyond 2.6 the builder walks straight at it and drops the job when it is over 20
            // away while turnTarget is above 0.5.
            if (distance > 2.6f) {
                moveState.dirX = dx / distance;
                moveState.dirZ = dz / distance;
                moveState.forwardSpeed = enemy.type.speed;
                moveState.forced = true;   // steer at the creature
                if (agent.turnTarget > 0.5f && distance > 20.0f) {
                    agent.frames = 0;   // give up when it is too far away
                }
            } else {
                moveState.forwardSpeed = 0;
                moveState.holdPosition = true;
                // Beside the creature, every 0.5 s: dig toward the target from its feet, move it
                // out of solid blocks if it overlaps one, and reset its stuck timer.
                if (agent.turnRate <= 0) {
                    agent.turnRate = 0.5f;
                    setAction(enemy, BUILD_DIG);
                    // push it toward the target
                    float px = moveState.targetPos.x - prod.pos.x, pz = moveState.targetPos.z - prod.pos.z;
                    world.enemyAi.digTunnel(prod, px, pz, prod.pos.y - prod.type.halfHeight, 2.5f);
                    if (world.enemyAi.overlapsSolid(prod, prod.pos.x, prod.pos.y, prod.pos.z)) {
                        world.enemyAi.findFreeSpot(prod);
                    }
                    world.enemyAi.resetStuck(prod);
                    world.playSound(Effects.SoundEvent.BUILDER_DIG, enemy.pos, 0.8f, 1.0f);
                    // turnTarget counts digs: from 0 it goes 1 (raised to 1.2), 2.2, then 3.2,
                    // which exceeds 3 and ends the job on the third dig if nothing else changes
                    // it; the 1.2 floor also arms the give-up test.
                    agent.turnTarget += 1;
                    if (agent.turnTarget > 3) {
                        agent.frames = 0;
                        buildCount++;
                    }
                    agent.turnTarget = Math.max(agent.turnTarget, 1.2f);
                }
            }
            return;
        }
        if (DEBUG_ROLES && world.frameCount % 30 == 0) {
            System.out.printf(Locale.ROOT, "[build] f=%d pos %.1f,%.1f,%.1f mode %d unreach %b intent %d ground %b roleT %.2f hd %.1f rise %.1f edge %b built %d%n",
                    world.frameCount, enemy.pos.x, enemy.pos.y, enemy.pos.z, moveState.mode, moveState.usesPath,
                    agent.state, enemy.grounded, agent.turnRate, moveState.distance,
                    moveState.heightAboveTarget, moveState.blocked, agent.frame);
        }
        // agent.state 8 with a path-bound target outside mode 1, or a ramp already planned, keeps
        // building; otherwise the plan flag is cleared.
        if (agent.state == 8 && ((moveState.usesPath && moveState.mode != 1) || agent.wasGrounded)) {
            buildRamp(enemy, moveState);
        } else {
            agent.wasGrounded = false;   // ramp abandoned: next pursuit plans a fresh one
        }
    }

    // Builds a staircase toward the target, one step per call: plans the line once,
    // walks to the standing spot of the current step, then fills the columns under the next one.
    private void buildRamp(Enemy enemy, EnemyAi.MoveState moveState) {
        // Ramp state lives in AgentState: wasGrounded marks a plan, swayX/swayY/swayZ the start
        // with height snapped to 0.5, wobble and lean the unit direction, leanTarget and phase the
        // planned goal, phaseOffset the step index, frame a step count.
        AgentState agent = enemy.agent;
        float goalX = moveState.targetPos.x, goalZ = moveState.targetPos.z;
        // The target position is treated as an eye point; its feet are 1.6 lower.
        float targetFeetY = moveState.targetPos.y - 1.6f;
        // plan a new ramp when there is none or the target moved more than 6 units from the planned goal
        if (!agent.wasGrounded || Math.hypot(goalX - agent.leanTarget, goalZ - agent.phase) > 6) {
            // Example: builder at x 0, z 0 with the goal at 6, 8 gives distance 10 and direction
            // (0.6, 0.8); the builder's feet at 3.74 snap to 3.5.
            float dx = goalX - enemy.pos.x, dz = goalZ - enemy.pos.z;
            float distance = (float) Math.sqrt(dx * dx + dz * dz) + 0.0001f;
            float nx = dx / distance, nz = dz / distance;
            float startX = enemy.pos.x,
                    startZ = enemy.pos.z,
                    sy = Math.round(moveState.feetY / 0.5f) * 0.5f;
            agent.wasGrounded = true;
            agent.swayX = startX;
            agent.swayZ = startZ;
            agent.swayY = sy;
            agent.wobble = nx;
            agent.lean = nz;
            agent.leanTarget = goalX;
            agent.phase = goalZ;
            agent.phaseOffset = 0;
        }
        // Hold, forced and yaw are set before the finished check, so a builder on a complete ramp
        // stands facing the goal.
        int step = agent.phaseOffset;
        moveState.holdPosition = true;
        moveState.forced = true;   // movement is decided here
        moveState.yawOverride = facingAngle(enemy, goalX, goalZ);
        moveState.forwardSpeed = 0;   // stand still unless walking to the next step
        if (step >= BUILD_FRAME_LIMIT) {
            return;
        }
        // standing spot for the current step
        float along = step == 0 ? 0 : 0.9f + (step - 1) * 0.5f - 0.1f;
        // Step 0 stands at the start; step k ≥ 1 stands 0.3 + 0.5k along the line, 0.6 behind its
        // column at 0.9 + 0.5k. Example: step 2 stands at 1.3 and builds at 1.9.
        float rx = agent.swayX + agent.wobble * along, rz = agent.swayZ + agent.lean * along;
        // walk to the standing spot first
        float dx = rx - enemy.pos.x, dz = rz - enemy.pos.z;
        // More than 0.6 away the builder walks instead of building, at a speed capped at 3.2: 0.8
        // away gives 2.6.
        float distance = (float) Math.sqrt(dx * dx + dz * dz);
        if (DEBUG_ROLES && world.frameCount % 30 == 0) {
            System.out.printf(Locale.ROOT, "[ramp] f=%d at %.1f,%.1f,%.1f start %.1f,%.1f,%.1f step %d stand %.1f,%.1f gd %.1f tfeet %.1f%n",
                    world.frameCount, enemy.pos.x, enemy.pos.y, enemy.pos.z,
                    agent.swayX, agent.swayY, agent.swayZ, step, rx, rz, distance, targetFeetY);
        }
        if (distance > 0.6f) {
            moveState.dirX = dx / distance;
            moveState.dirZ = dz / distance;
            moveState.forwardSpeed = Math.min(3.2f, 1f + distance * 2f);
            // far off the ramp: re-plan from here
            if (distance > 30) {
                // Over 30 off the line the plan flag is cleared so the next call replans from
                // here.
                agent.wasGrounded = false;
            }
            return;
        }
        // turnRate is the step cooldown; each placed step sets it to 0.36.
        if (agent.turnRate > 0) {
            return;   // step cooldown
        }
        agent.turnRate = 0.36f;
        // each step advances 0.5 and rises 0.5, capped at the target's feet
        float nextAlong = 0.9f + step * 0.5f;
        float stepX = agent.swayX + agent.wobble * nextAlong, stepZ = agent.swayZ + agent.lean * nextAlong;
        // Each step rises 0.5 but never above the snapped target feet. Example: start 10.0, target
        // feet 12.2 (snapped 12.0): step 0 is 10.5, step 3 reaches 12.0 and later steps stay
        // there.
        float stepY = Math.min(agent.swayY + (step + 1) * 0.5f, Math.round(targetFeetY / 0.5f) * 0.5f);
        // Voxels are 0.5 tall, so the floor layer is the one topped at stepY: 10.5 gives 21 − 1 =
        // layer 20, spanning 10.0 to 10.5.
        int floorLayer = Math.round(stepY / 0.5f) - 1;
        int blocks = 0;
        World terrain = world.terrain;
        // 3-wide: center column plus one voxel to each side
        for (int side = -1; side <= 1; side++) {
            // The ±0.5 offsets run along (−lean, wobble), perpendicular to the ramp, giving three
            // columns across.
            int columnX = World.cellOf(stepX - agent.lean * side * 0.5f),
                    columnZ = World.cellOf(stepZ + agent.wobble * side * 0.5f);
            // A column that would enclose a player is skipped, neither cleared nor filled.
            if (isBlockedByPlayer(columnX, floorLayer, columnZ, enemy)) {
                continue;
            }
            // clear soft blocks from the headroom
            for (int y = floorLayer + 1; y <= floorLayer + 4; y++) {
                // Clears up to four voxels (2 units) above the floor, removing only
                // non-transparent blocks with hardness below 1 where isFree allows.
                int cleared = terrain.blockAt(columnX, y, columnZ);
                if (cleared != 0 && !TileTypes.transparent[cleared]
                        && TileTypes.hardness[cleared] < 1.0f && terrain.isFree(columnX, y, columnZ)) {
                    terrain.setBlock(columnX, y, columnZ, (byte) 0);
                }
            }
            // fill the column downward from the floor layer to the ground (up to 16 deep)
            for (int layer = floorLayer, drop = 0; layer >= 0 && drop < 16; layer--, drop++) {
                // Fills downward with block id 6 until it meets a non-transparent block or a cell
                // isFree rejects, stopping at layer 0 or after 16 cells, so a column hangs at most
                // 8 units deep.
                int occupant = terrain.blockAt(columnX, layer, columnZ);
                if ((occupant != 0 && !TileTypes.transparent[occupant]) || !terrain.isFree(columnX, layer, columnZ)) {
                    break;
                }
                terrain.setBlock(columnX, layer, columnZ, (byte) 6);
                blocks++;
            }
        }
        // The step advances even when every column was skipped or already solid.
        agent.phaseOffset++;
        agent.frame++;
        rampBlocks += blocks;
        setAction(enemy, BUILD);
        world.playSound(Effects.SoundEvent.BUILDER_DIG, enemy.pos, 0.75f, 1.15f);
        float nextStep = nextAlong + 0.5f;
        // Complete once level with the target and either the ground one step further, just below
        // stepY, is solid or the step is within 1.2 of the goal.
        boolean levelWithTarget = stepY >= Math.round(targetFeetY / 0.5f) * 0.5f - 0.01f;
        if (levelWithTarget && (terrain.isSolidAt(agent.swayX + agent.wobble * nextStep, stepY - 0.25f,
                agent.swayZ + agent.lean * nextStep) || Math.hypot(goalX - stepX, goalZ - stepZ) < 1.2f)) {
            agent.phaseOffset = BUILD_FRAME_LIMIT;  // ramp complete
        }
    }

    // Don't place ramp voxels inside a player — that walls them in.
    private boolean isBlockedByPlayer(int vx, int vy, int vz, Enemy self) {
        // Block world coords from voxel coords
        final float bx = (vx + 0.5f) * 0.5f;
        final float by = (vy + 0.5f) * 0.5f;
        final float bz = (vz + 0.5f) * 0.5f;
        // Voxel indices map to a 0.5 cube's centre via (v + 0.5) × 0.5; a player blocks it when
        // within 0.75 on x and z and the centre lies between 2.2 below and 0.4 above the eye
        // point.
        for (Game.TrackedEntity player : world.players) {
            Vector3f eye = player.getPosition();
            if (Math.abs(eye.x - bx) < 0.75f && Math.abs(eye.z - bz) < 0.75f
                    && by > eye.y - 2.2f && by < eye.y + 0.4f) {
                return true;
            }
        }
        return false;
    }

    // ----- Shield: dashes at targets that come close -----
    private void tickShield(Enemy enemy, EnemyAi.MoveState moveState, float dt) {
        // Approaches at a fixed 3.6 within 25 and at type speed beyond, stopping inside 2.4.
        moveState.forwardSpeed = moveState.distance > 2.4f
                ? (moveState.distance < 25.0f ? 3.6f : enemy.type.speed)
                : 0;
        // The dash moves at 2 for 0.55 s and strikes once, on the tick crossing 0.2 s, if the
        // target is still within 3.3.
        if (enemy.action == DASH) {
            moveState.forwardSpeed = 2.0f;
            if (enemy.actionTime >= 0.2f && enemy.actionTime - dt < 0.2f && moveState.distance < 3.3f) {
                world.enemyAi.strikeTarget(enemy, 16, 15);
            }
            if (enemy.actionTime >= 0.55f) {
                setAction(enemy, DASH_PREP);
            }
            return;
        }
        // Between dashes the shield sits in DASH_PREP; the check keeps setAction from restarting
        // its timer every tick.
        if (enemy.action != DASH_PREP) {
            setAction(enemy, DASH_PREP);
        }
        // Dashes within 2.9 when actionCooldown is at 0 or below, then waits 1.4 s.
        if (moveState.distance < 2.9f && enemy.actionCooldown <= 0) {
            setAction(enemy, DASH);
            enemy.actionCooldown = 1.4f;
            world.playSound(Effects.SoundEvent.DASH, enemy.pos, 0.5f, 0.7f);
        }
    }

    public static boolean isShieldDashing(Enemy enemy) {
        // As tickShield keeps shields in DASH_PREP between dashes, this holds for any upright,
        // unstunned, living shield.
        return enemy.type == Enemy.Type.SHIELD && (enemy.action == DASH_PREP || enemy.action == DASH)
                && enemy.tumbleState == 0 && !enemy.isStunned() && !enemy.dead;
    }

    // Hit point of the last raycastCreatures call
    final Vector3f aimHit = new Vector3f();

    /**
     * For each attacking huskarl or dashing shield, the ray must cross the plane through a point
     * in front of it, facing its forward direction (offsetFromCreature's +z), within reach of that
     * point. The nearest hit sets aimedTarget and aimHit; −1 means none and aimedTarget stays
     * null.
     */
    float raycastCreatures(Vector3f origin, Vector3f dir, float maxRange) {
        float best = -1;
        aimedTarget = null;
        for (Enemy enemy : world.creatures) {
            boolean huskarl = FoeAi.isHuskarlAttacking(enemy);
            if (!huskarl && !isShieldDashing(enemy)) {
                continue;
            }
            // Huskarl: point 0.62 ahead and 0.2 up, reach 0.66; shield: 0.95 ahead and 0.05 up,
            // reach 1.0.
            float offset = huskarl ? 0.62f : 0.95f;
            float reach = huskarl ? 0.66f : 1.0f;
            // only rays coming at the creature's front count
            float rightX = -(float) Math.sin(enemy.yaw), rightZ = (float) Math.cos(enemy.yaw);
            float approach = dir.x * rightX + dir.z * rightZ;
            // For a unit ray, approach is the cosine to the forward direction; below −0.2 means
            // the ray meets the front within about 78° of head-on.
            if (approach > -0.2f) {
                continue;
            }
            float cx = enemy.pos.x + rightX * offset,
                    cy = enemy.pos.y + (huskarl ? 0.2f : 0.05f),
                    cz = enemy.pos.z + rightZ * offset;
            // Plane crossing: t = ((c − o) · f) / (d · f); approach is below −0.2 so the division
            // is defined, and t is in ray units.
            float t = ((cx - origin.x) * rightX + (cz - origin.z) * rightZ) / approach;
            // Crossings behind the origin, past maxRange or no nearer than the best so far are
            // ignored.
            if (t <= 0 || t >= maxRange || (best >= 0 && t >= best)) {
                continue;
            }
            float dx = origin.x + dir.x * t - cx, dy = origin.y + dir.y * t - cy, dz = origin.z + dir.z * t - cz;
            if (dx * dx + dy * dy + dz * dz > reach * reach) {
                continue;
            }
            best = t;
            aimedTarget = enemy;
            aimHit.set(origin).fma(t, dir);
        }
        return best;
    }

    // Spark burst and block sound at a point
    void spawnDust(Vector3f at) {
        dustTicks++;
        world.particles.burst(at.x, at.y, at.z, 7, 7.0f, 0.25f, 0.08f,
                16773280, 1.0f, -4.0f);
        world.playSound(Effects.SoundEvent.BLOCK, at, 0.35f, 1.3f + world.random.nextFloat() * 0.2f);
    }

    // A carried body breaks free; a troll stuck grabbing or throwing too long gives up
    void tickCarry(Enemy self, float dt) {
        // A carried body breaks free with forward 1.5 and up 4, and its living holder is
        // interrupted through beginThrow.
        if (self.heldBy != 0) {
            Enemy holder = Steering.findById(world.creatures, self.heldBy);
            releaseCarried(self, holder, 1.5f, 4);
            if (holder != null && !holder.dead) {
                beginThrow(holder);
            }
            return;
        }
        // A troll busy in GRAB, WINDUP or THROW accumulates seconds in lastDistance, zeroed when
        // the attempt began, and gives up at CHASE_LIMIT.
        if (self.type == Enemy.Type.TROLL && (self.action == GRAB || self.action == WINDUP || self.action == THROW)) {
            self.agent.lastDistance += dt;
            if (self.agent.lastDistance >= CHASE_LIMIT) {
                beginThrow(self);
            }
        }
    }

    // Interrupt a troll: drop what it holds and recover
    void beginThrow(Enemy self) {
        // Interrupts rather than starts a throw: drops the grunt and rock, enters RECOVER for 0.9
        // s and keeps the throw gate at 3.5 or more.
        releaseHeldRock(self);
        setAction(self, RECOVER);
        self.agent.turnRate = Math.max(self.agent.turnRate, 3.5f);
        world.playSound(Effects.SoundEvent.BOSS_ROAR, self.pos, 0.7f, 2.1f);
    }

    private void releaseHeldRock(Enemy self) {
        // The grunt is released only if it still names this troll in heldBy.
        Enemy carried = Steering.findById(world.creatures, self.linkId);
        if (carried != null && carried.heldBy == self.serialId) {
            releaseCarried(carried, self, 2, 3);
        }
        Projectile held = heldRocks.remove(self.serialId);
        if (held != null && !held.hidden) {
            held.visible = false;
            held.velocity.set(-(float) Math.sin(self.yaw) * 2, 1, (float) Math.cos(self.yaw) * 2);
            // radius is what rockImpact passes to sendHit as direct-hit damage, so a dropped rock
            // deals 8.
            held.radius = 8;
        }
        self.linkId = 0;
    }

    // Ray test against a troll's throwing hand while it grabs or throws. Returns ray distance, or -1 for a miss.
    float tryIntercept(Enemy creature, Vector3f origin, Vector3f dir) {
        // Only a troll in GRAB, WINDUP or THROW has a hittable hand: a 0.75 sphere around
        // computePose's point, held in scratchC.
        if (creature.type != Enemy.Type.TROLL) {
            return -1;
        }
        if (creature.action != THROW && creature.action != WINDUP && creature.action != GRAB) {
            return -1;
        }
        computePose(creature, scratchC);
        return WeaponController2.raySphere(origin, dir, scratchC, 0.75f);
    }

    // Interrupt a troll that is grabbing or throwing
    void maybeThrow(Enemy troll) {
        // Same state test as tryIntercept, so a hand that can be hit there can be interrupted
        // here.
        if (troll.type == Enemy.Type.TROLL
                && (troll.action == THROW || troll.action == WINDUP || troll.action == GRAB)) {
            beginThrow(troll);
        }
    }

    // Clean up role-specific state (held rocks, active actions)
    void resetRole(Enemy enemy) {
        // Trolls drop grunt and rock first so no heldBy or heldRocks entry outlives the reset.
        if (enemy.type == Enemy.Type.TROLL) {
            releaseHeldRock(enemy);
        }
        if (enemy.action == HEAL_TARGET) {
            enemy.linkId = 0;   // clear heal assignment
        }
        // Written directly, bypassing setAction's debug print.
        enemy.action = IDLE;
        enemy.actionTime = 0;
    }

    // Per-creature role death cleanup.
    void onDeath(Enemy creature) {
        if (creature.type == Enemy.Type.TROLL) {
            releaseHeldRock(creature);
        }
        if (creature.type == Enemy.Type.LEADER) {
            // A horn sounds only when at least one creature was dispersed.
            if (SquadAssigner.disperseNearby(creature, world.creatures) > 0) {
                world.playSound(Effects.SoundEvent.LEADER_HORN, creature.pos, 0.55f, 0.6f);  // horn
            }
        }
        if (creature.heldBy != 0) {
            // carried body died: free the carrier
            Enemy carrier = Steering.findById(world.creatures, creature.heldBy);
            // heldBy and the carrier's linkId are cleared before beginThrow, so its release step
            // no longer sees this body as held.
            creature.heldBy = 0;
            if (carrier != null && carrier.linkId == creature.serialId) {
                carrier.linkId = 0;
                if (!carrier.dead) {
                    beginThrow(carrier);
                }
            }
        }
    }

    // Moves a troll rock one tick, or shatters it when it hits a player or is spent.
    // Always returns true.
    boolean rockImpact(Projectile self, Vector3f move, float speed, float dt, float collisionRadius) {
        // Widens each player's box: half size 0.5 plus 80 % of the projectile's scale for its
        // speed.
        float clear = Projectile.scaleFor(self.speed) * 0.8f;
        // nearest player hit along the move
        Game.TrackedEntity struck = null;
        for (Game.TrackedEntity player : world.players) {
            float t = ProjectileSystem.sweepAgainstBox(self.position, move, speed, player.getPosition(), 0.5f + clear);
            // The earliest player hit within this move and nearer than the collisionRadius passed
            // in wins; collisionRadius then holds that distance.
            if (t >= 0 && t <= speed && t < collisionRadius) {
                collisionRadius = t;
                struck = player;
            }
        }
        // no hit this tick → advance position
        if (collisionRadius > speed && self.mass > 0) {
            // No hit within this move and mass positive: the rock advances by velocity × dt, with
            // a trail particle on even frames.
            self.position.fma(dt, self.velocity);
            if (world.frameCount % 2 == 0) {
                world.particles.spawn(self.position.x, self.position.y, self.position.z, 0, 0.5f, 0, 0.5f, 0.35f, 12102550, 0, -0.5f, 1);
            }
            return true;
        }
        // hit or spent: shatter
        if (collisionRadius <= speed) {
            // A hit within the move places the rock 0.05 short of contact; otherwise it shatters
            // where it is.
            self.position.fma(Math.max(0, collisionRadius - 0.05f), move);
        }
        // Hiding the rock makes updateHeldRock drop it if a troll still holds it.
        self.hidden = true;
        final int cause = EntityIcons.enemyCode(Enemy.Type.TROLL);
        if (struck != null) {
            sendHit(struck.getId(), self.radius, new Vector3f(move.x * 12, 5, move.z * 12), cause, self.position);
        }
        // splash: hurt and push other players near the impact
        for (Game.TrackedEntity player : world.players) {
            if (player == struck) {
                continue;
            }
            // Splash is measured from 0.7 below each other player's eye point, 11 × strength
            // within 3.4. Example: 1.7 away gives 5.5 damage, a 4.5 push and 2 up.
            Vector3f away = new Vector3f(player.getPosition()).add(0, -0.7f, 0).sub(self.position);
            float distance = away.length();
            if (distance > 3.4f) {
                continue;
            }
            float strength = 1 - distance / 3.4f;
            sendHit(player.getId(), 11 * strength, away.normalize().mul(9 * strength).add(0, 4 * strength, 0), cause, self.position);
        }
        for (Enemy creature : world.creatures) {
            // Ground creatures within 3.2 get up to 9 outward plus 5 up, except the owner in
            // model.
            if (creature.dead || creature == self.model || !creature.type.ground) {
                continue;
            }
            float distance = creature.pos.distance(self.position);
            if (distance > 3.2f) {
                continue;
            }
            creature.velocity.fma(9 * (1 - distance / 3.2f), CombatResolver.directionTo(self.position, creature.pos)).add(0, 5, 0);
        }
        world.debris.ring(self.position, 1, 2);
        world.camera.shake(self.position, 5, 12);
        world.projectileSystem.spawnShatterEffects(self);
        // Adds up to 0.6 threat for impacts near the eye position and nothing beyond 24: 12 away
        // adds 0.3.
        world.threat += Math.max(0, 0.6f - world.eyePos.distance(self.position) / 40);
        if (world.hasFx()) {
            world.broadcastSound(Effects.SoundEvent.STONE_BALL_SHATTER, self.position, 1.0f, 1.0f);
        }
        return true;
    }

    // Per-tick visual effects for every creature. On clients this also advances the
    // action clocks and pins carried bodies to their carriers.
    void tickAll(float dt) {
        // Client-only steps advance actionTime and pin carried bodies; for every instance the loop
        // then detects action changes and landings by comparing with fields kept from the previous
        // tick and plays timed per-state effects.
        final boolean client = world.isClient();
        for (Enemy creature : world.creatures) {
            if (creature.dead) continue;
            if (client && creature.action != IDLE) {
                creature.actionTime += dt;   // between packets, keep pose animation smooth
            }
            // pin carried bodies to their carrier's current hand pose
            if (client && creature.heldBy != 0) {
                // Without a carrier the body is left in place this tick.
                Enemy anchor = Steering.findById(world.creatures, creature.heldBy);
                if (anchor != null) {
                    computePose(anchor, creature.pos).add(0, -0.25f, 0);
                }
            }
            // prevAction makes each transition fire playActionFx once, whatever code changed the
            // action.
            if (creature.action != creature.prevAction) {
                playActionFx(creature, creature.action);
                creature.prevAction = creature.action;
            }
            boolean thrownNow = creature.thrownTime > 0;
            // thrownTime dropping from positive to zero (landing in updateAirborne or release)
            // plays the landing ring once.
            if (creature.wasThrown && !thrownNow) playLandFx(creature);
            if (thrownNow && (world.frameCount & 1) == 0) {  // tumble streak
                world.particles.spawn(creature.pos.x, creature.pos.y, creature.pos.z,
                        0, 0.3f, 0, 0.45f, 0.32f, 14208440, 0, -0.3f, 1);
            }
            creature.wasThrown = thrownNow;
            switch (creature.action) {
                case WINDUP -> {
                    // Same crossing test as tickTroll's WINDUP, so the burst coincides with the
                    // rock tear-out.
                    if (creature.actionTime >= WINDUP_LOW && creature.actionTime - dt < WINDUP_LOW) {
                        Vector3f spot = offsetFromCreature(creature, 0.5f, -creature.type.halfHeight, 1.6f, scratchA);
                        world.particles.burst(spot.x, spot.y + 0.3f, spot.z, 18, 6.0f, 0.9f, 0.35f,
                                12101768, 0, -6);
                        dealAreaDamage(spot, 0.5f, 25);
                    }
                }
                case THROW -> {
                    // Hand sparks every third frame for the first WINDUP_LOW seconds of THROW,
                    // blown along the facing.
                    if (creature.actionTime < WINDUP_LOW && world.frameCount % 3 == 0) {
                        Vector3f spot = offsetFromCreature(creature, 0, 1.3f, 1.1f, scratchA);   // hand
                        world.particles.spawn(spot.x, spot.y, spot.z, -(float) Math.sin(creature.yaw) * 3,
                                0.5f, (float) Math.cos(creature.yaw) * 3, 0.5f, 0.3f, 15789280, 0, -0.5f, 2);
                    }
                }
                case HORN -> {
                    // At the same 0.9 s moment as the blast in tickLeader.
                    if (creature.actionTime >= 0.9f && creature.actionTime - dt < 0.9f) {
                        playHornFx(creature);
                    }
                }
                case HEAL_TARGET -> healBeam(creature, dt);
            }
        }
        // Loops whose healer is gone, dead or out of HEAL_TARGET fade over 0.3 s and leave the map
        // in the same pass.
        chantEffects.entrySet().removeIf(entry -> {
            Enemy owner = Steering.findById(world.creatures, entry.getKey());
            if (owner == null || owner.dead || owner.action != HEAL_TARGET) {
                world.audio.fadeOut(entry.getValue(), 0.3f);  // quick fade, not hard stop
                return true;
            }
            return false;
        });
    }

    // ===== Effects =====

    // One-shot effects when a creature enters a new action.
    private void playActionFx(Enemy self, byte toState) {
        // Debug only: logs troll transitions and marks cues when THROW and RECOIL begin.
        if (DEBUG_ROLES && self.type == Enemy.Type.TROLL) {
            System.out.printf(Locale.ROOT, "[fx] f=%d %s troll#%d act %d link %d%n",
                    world.frameCount, world.isClient() ? "client" : "host", self.serialId, toState, self.linkId);
            if (toState == THROW) world.cues.markFor("trollwind", 25);
            if (toState == RECOIL) world.cues.markFor("trollthrow", 12);
        }
        switch (toState) {
            case STOMP_RECOVER -> {
                Vector3f origin = offsetFromCreature(self, 0, -self.type.halfHeight + 0.1f, 1.5f, new Vector3f());
                // 24 points on a unit circle around the stomp point, each flying outward at 9.
                for (int i = 0; i < 24; i++) {
                    double a = i * Math.PI * 2 / 24;
                    float dx = (float) Math.cos(a), dz = (float) Math.sin(a);
                    world.particles.spawn(origin.x + dx, origin.y, origin.z + dz, dx * 9, 1.2f, dz * 9,
                            0.7f, 0.45f, 13615268, 0, -1.0f, 3);
                }
                world.particles.burst(origin.x, origin.y + 0.3f, origin.z, 14, 8.0f, 0.7f, 0.3f,
                        11050898, 0, -10);
                // Example: with the eye 15 away, 1.1 × (1 − 15/30) adds 0.55 threat.
                dealAreaDamage(origin, 1.1f, 30);
            }
            case BUILD, BUILD_DIG -> {
                Vector3f hands = offsetFromCreature(self, 0.3f, -0.3f, 0.85f, new Vector3f());
                world.particles.burst(hands.x, hands.y, hands.z, 6, 5.0f, 0.35f, 0.08f, 16765040, 1.0f, -8.0f);
                world.particles.burst(hands.x, hands.y, hands.z, 5, 3.0f, 0.6f, 0.14f,
                        toState == BUILD ? 13144142 : 11050898, 0, -8.0f);
            }
            case DASH -> {
                // dust in front of the feet as it dashes
                Vector3f feet = offsetFromCreature(self, 0, 0, 1.2f, new Vector3f());
                world.particles.burst(feet.x, feet.y, feet.z, 6, 4.0f, 0.4f, 0.2f, 14208440, 0, -2);
            }
            // Other actions get effects only for attack-state types, through the swarm logic.
            default -> {
                if (self.type.hasAttackState()) {
                    world.ai.swarm.spawnStateEffects(self, toState);
                }
            }
        }
    }

    // Add distance-scaled intensity to the threat level.
    private void dealAreaDamage(Vector3f at, float intensity, float radius) {
        // proximity turns negative beyond radius and the max clamps it, so distant events add no
        // threat.
        final float distance = world.eyePos.distance(at); float proximity = 1 - distance / radius;
        world.threat += Math.max(0, intensity * proximity);
    }

    // Dust ring when a thrown body lands.
    private void playLandFx(Enemy self) {
        if (DEBUG_ROLES) {
            System.out.printf(Locale.ROOT, "[fx] f=%d %s goblin#%d landed at %.1f,%.1f,%.1f%n",
                    world.frameCount, world.isClient() ? "client" : "host", self.serialId,
                    self.pos.x, self.pos.y, self.pos.z);
            world.cues.mark("goblinland");
        }
        // 16 particles start on a 0.5 ring 0.15 above the body's bottom and fly out at 6.
        float baseY = self.pos.y - self.type.halfHeight + 0.15f;
        for (int i = 0; i < 16; i++) {
            double a = i * Math.PI * 2 / 16;
            float dx = (float) Math.cos(a), dz = (float) Math.sin(a);
            world.particles.spawn(self.pos.x + dx * 0.5f, baseY, self.pos.z + dz * 0.5f,
                    dx * 6, 0.8f, dz * 6, 0.6f, 0.4f, 14208440, 0, -1.0f, 3);
        }
        dealAreaDamage(self.pos, 0.6f, 18);
    }

    // Burst of sparks from the leader's horn.
    private void playHornFx(Enemy self) {
        Vector3f mouth = offsetFromCreature(self, -0.3f, 1.3f, 0.6f, new Vector3f());   // mouth
        // starburst of particles expanding outward
        for (int i = 0; i < 28; i++) {
            double a = i * Math.PI * 2 / 28;
            float dx = (float) Math.cos(a), dz = (float) Math.sin(a);
            world.particles.spawn(mouth.x, mouth.y, mouth.z, dx * 11, 1.5f, dz * 11,
                    0.9f, 0.22f, i % 2 == 0 ? 16764992 : 16752672, 1, 0f, 2);
        }
        dealAreaDamage(self.pos, 0.35f, 40);
    }

    // Healing particles between healer and ward, plus the chant loop
    private void healBeam(Enemy self, float dt) {
        // Draws nothing when the ward is gone.
        Enemy ward = Steering.findById(world.creatures, self.linkId);
        if (ward == null) {
            return;
        }
        Vector3f hand = holdPoint(self, scratchA), body = ward.pos;
        if ((world.frameCount & 1) == 0) {   // healing light streaming from hand to wound
            // Each even frame one particle starts at a random point between hand and ward; the
            // near half and far half take different colours.
            float progress = world.visualRandom.nextFloat();
            scratchB.set(hand).lerp(body, progress);
            world.particles.spawn(scratchB.x, scratchB.y, scratchB.z,
                    (body.x - hand.x) * 0.8f, (body.y - hand.y) * 0.8f + 0.5f, (body.z - hand.z) * 0.8f,
                    0.35f, 0.16f, progress < 0.5f ? 10157930 : 16773248, 1, 0f, 0);
        }
        if (world.frameCount % 6 == 0) {     // mending glow on the patient
            world.particles.spawn(body.x, body.y - ward.type.halfHeight * 0.3f, body.z, 0, 2.2f, 0,
                    0.7f, 0.2f, 10157930, 1, 0, 1);
        }
        // a chant loop while the healer channels, repositioned each tick
        Object voice = chantEffects.get(self.serialId);
        // Starts the loop once per healer and afterwards only moves it; handles that are not a
        // Voice stay where they started.
        if (voice == null) {
            voice = world.audio.playLoop(Effects.SoundEvent.HEALER_CHANT, hand.x, hand.y, hand.z,
                    0.55f, 1f, 70, -1);
            chantEffects.put(self.serialId, voice);
        } else if (voice instanceof Voice chant) {
            chant.setPosition(hand.x, hand.y, hand.z);
        }
    }

    // Per-frame: beams (healer chain), ring (leader horn wave), stomp ring.
    void renderEffects() {
        for (Enemy creature : world.creatures) {
            if (creature.dead) continue;
            if (creature.action == HEAL_TARGET && creature.linkId != 0) {
                Enemy target = Steering.findById(world.creatures, creature.linkId);
                if (target == null || target.dead) continue;
                // a wiggling chain from the healer's hands to the ward
                Vector3f start = holdPoint(creature, scratchA);
                // Beam width pulses between 0.05 and 0.11, phased by serial id.
                float phase = world.time, item = 0.08f + 0.03f * (float) Math.sin(phase * 14 + creature.serialId);
                Vector3f cursor = new Vector3f(start);
                final int beadCount = 8;
                for (int bead = 1; bead <= beadCount; bead++) {
                    // Eight segments; sin(t·π) is zero at both ends, so the bend leaves the chain
                    // attached to hand and ward.
                    float t = (float) bead / beadCount, bend = (float) Math.sin(phase * 9 + bead * 1.7f) * 0.12f * (float) Math.sin(t * Math.PI);
                    Vector3f put = new Vector3f(start.x + (target.pos.x - start.x) * t,
                            start.y + (target.pos.y - start.y) * t + bend,
                            start.z + (target.pos.z - start.z) * t);
                    world.shapes.beam(cursor.x, cursor.y, cursor.z, put.x, put.y, put.z, item, 0.62f, 1.0f, 0.45f, 1.0f);
                    world.shapes.beam(cursor.x, cursor.y, cursor.z, put.x, put.y, put.z, item * 0.45f, 1.0f, 1.0f, 0.8f, 1.0f);
                    cursor.set(put);
                }
                // swirling heal motes orbiting the wound
                float orbit = target.type.radius * target.type.scale + 0.3f, waist = target.pos.y - target.type.halfHeight * target.type.scale * 0.2f;
                // Six motes 60° apart orbit at the ward's scaled radius plus 0.3, bobbing by 0.15.
                for (int mote = 0; mote < 6; mote++) {
                    double now = world.time * 2.2f + mote * Math.PI / 3;
                    float lift = 0.15f * (float) Math.sin(phase * 3 + mote);
                    world.shapes.box(target.pos.x + (float) Math.cos(now) * orbit, waist + lift, target.pos.z + (float) Math.sin(now) * orbit, 0.12f, 0.2f, 0.04f, (float) now, 0.6f, 1.0f, 0.45f, 1.0f);
                }
            }
            // Drawn from 0.9 to 1.7 s; the radius grows from 2 to 2 + 0.5 × 32 = 18 while box
            // length shrinks from 0.6 to 0.1.
            if (creature.action == HORN && creature.actionTime > 0.9f && creature.actionTime < 1.7f) {
                // horn wave: an expanding ring on the ground
                final float peakRadius = 0.5f, normalized = (creature.actionTime - 0.9f) / 0.8f, expand = 2.0f + normalized * peakRadius * 32.0f;
                final float ground = creature.pos.y - creature.type.halfHeight + 0.15f;
                final int sparks = 40;
                for (int i = 0; i < sparks; i++) {
                    double angle = i * Math.PI * 2 / sparks;
                    world.shapes.box(
                            creature.pos.x + (float) Math.cos(angle) * expand, ground, creature.pos.z + (float) Math.sin(angle) * expand,
                            0.1f + 0.5f * (1 - normalized), 0.08f, 0.2f, (float) -angle,
                            1.0f, 0.8f, 0.25f, 1.0f
                    );
                }
            }
            // For 0.45 s after a stomp lands, 36 boxes spread and fade around the stomp point.
            if (creature.action == STOMP_RECOVER && creature.actionTime < 0.45f) {
                float normalized = creature.actionTime / 0.45f;
                float expand = 1 + normalized * 6.5f;  // 1 → 7.5 blocks
                Vector3f origin = offsetFromCreature(creature, 0, -creature.type.halfHeight + 0.12f, 1.5f, scratchA);
                final int sparks = 36;
                for (int i = 0; i < sparks; i++) {
                    double angle = i * Math.PI * 2 / sparks;
                    world.shapes.box(
                            origin.x + (float) Math.cos(angle) * expand, origin.y, origin.z + (float) Math.sin(angle) * expand,
                            0.6f * (1 - normalized) + 0.1f, 0.1f * (1 - normalized) + 0.05f, 0.25f, (float) -angle,
                            0.95f, 0.88f, 0.7f, 0.3f
                    );
                }
            }
        }
    }
}
