/*
 * Runs the combat behaviour of six advanced foe types as small state machines: runner, huskarl,
 * valkyrie, volva, worm and banner bearer. Each machine keys on the foe's byte state and
 * stateTime, and the class also draws the particles and shapes that telegraph those states.
 * Runner, huskarl, volva and banner only write speeds, direction and overrides into the
 * EnemyAi.MoveState they are handed. updateValkyrie and updateWorm instead move their foe
 * directly, and return true once they have handled it. Two lists outlive a tick and are cleared by
 * reset: remembered body spots that volvas raise as weakened elite foes, and locked valkyrie spear
 * aims keyed by serial id. setState changes a state and zeroes its timer, so timed transitions
 * count from the moment a state was entered.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.example.audio.Effects;
import org.example.pathing.AgentState;
import org.example.pathing.Steering;
import org.example.pathing.SquadAssigner;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * Holds per-encounter memory (spots, aims, raisedCount, the banner cache) plus two scratch
 * vectors, so one instance belongs to one Game and reset must run between encounters.
 */
final class FoeAi {
    /**
     * Every world query, sound, particle, shape and hit goes through this game object, so the
     * class has no behaviour without it.
     */
    final Game game;
    /**
     * Scratch vectors reused across calls to avoid allocation. Each user overwrites them, so their
     * contents are only meaningful within a single call.
     */
    private final Vector3f scratchDir = new Vector3f();
    private final Vector3f scratchTarget = new Vector3f();

    /** Remembered body sites [x, groundY, z, typeOrdinal, age] feeding the Volva. */
    private final List<float[]> spots = new ArrayList<>();
    /** Locked spear aims [id, dx, dy, dz]. */
    private final List<float[]> aims = new ArrayList<>();
    /** Foes raised by Volvas. */
    int raisedCount;

    // AI substates (byte).
    //  runner
    static final byte RUNNER_RUN = 30;
    /**
     * Substate codes are distinct across all types (30 to 61), so the one byte field e.state can
     * hold any type's substate. This is why animationOffset and spawnAmbientParticles can switch
     * on the state alone. Zero is the shared base state the machines fall back to.
     */
    static final byte RUNNER_SHRIEK = 31;
    static final byte RUNNER_LUNGE = 32;
    static final byte RUNNER_RECOVER = 33;
    //  huskarl
    static final byte HUSKARL_GUARD = 35;
    static final byte HUSKARL_WINDUP = 36;
    static final byte HUSKARL_SWING = 37;
    static final byte HUSKARL_DASH = 38;
    //  valkyrie
    static final byte VALKYRIE_HOVER = 40;
    static final byte VALKYRIE_AIM = 41;
    static final byte VALKYRIE_STUN = 42;
    static final byte VALKYRIE_RECOVER = 43;
    //  volva
    static final byte VOLVA_RAISE = 45;
    static final byte VOLVA_CHANT = 46;
    //  worm
    static final byte WORM_BURROW = 50;
    static final byte WORM_RISE = 51;
    static final byte WORM_ERUPT = 52;
    static final byte WORM_STRIKE = 53;
    static final byte WORM_LUNGE = 54;
    static final byte WORM_SUBMERGE = 55;
    //  banner
    static final byte BANNER_CRY_START = 58;
    static final byte BANNER_CRY = 59;
    static final byte BANNER_ROAR = 60;
    static final byte BANNER_ROAR_RECOVER = 61;

    // AI timings.
    static final float LUNGE_WINDUP_TIME = 0.42f;
    /**
     * Used for both runner recovery and the runner's post-strike pause; the value is in seconds of
     * stateTime.
     */
    static final float RECOVER_TIME = 0.30f;
    /**
     * The runner only starts a shriek-and-lunge when the target is farther than NEAR_RANGE and
     * nearer than FAR_RANGE. Closer targets get the direct strike at 2.2 instead.
     */
    static final float NEAR_RANGE = 4.0f;
    static final float FAR_RANGE = 13.0f;
    /**
     * Radians per second of game.time that a valkyrie's orbit angle advances around its target.
     */
    static final float ORBIT_SPIN_RATE = 0.55f;
    static final float HUSKARL_SWING_TIME = 0.9f;
    static final float HUSKARL_DASH_TIME = 0.6f;
    static final float SMOKE_TINT = 0.62f;
    static final float GUARD_SPEED = 0.66f;
    /**
     * Hover length before the spear aim locks. spawnValkyrieBeam also divides by it to grow the
     * telegraph line, so the line reaches full length exactly when the dive starts.
     */
    static final float VALKYRIE_AIM_TIME = 0.95f;
    static final float VALKYRIE_DASH_SPEED = 32.0f;
    static final float VALKYRIE_STRIKE_TIME = 1.8f;
    static final float VALKYRIE_RECOVER_TIME = 1.1f;
    /**
     * The AIM dive ends after this many seconds even if nothing solid was hit. Only a collision at
     * or before this time leads to the stuck STUN state.
     */
    static final float VALKYRIE_HIT_TIME = 1.6f;
    static final float VOLVA_CAST_TIME = 0.5f;
    static final float VOLVA_RAISE_RANGE = 22f;
    static final float WORM_RISE_TIME = 1.1f;
    static final float WORM_ERUPT_TIME = 0.5f;
    static final float BANNER_STAND_DISTANCE = 3.6f;
    static final float LEAP_TIME = 0.45f;
    static final float SWEEP_PITCH = 0.6f;
    /**
     * A burrowed worm sits this far below ground. Surface effects add it back to pos.y to find
     * ground level.
     */
    static final float WORM_DEPTH = 2.4f;
    static final float FULL_SCALE = 1.0f;
    static final float ROAR_TIME = 1.2f;
    static final float SHOCK_TIME = 0.7f;
    static final float BANNER_ROAR_RECOVER_TIME = 0.4f;
    /**
     * Radius of the drawn rally ring. It matches the 12-unit reach tested in isNearBanner, so the
     * ring shows where the bonus applies.
     */
    static final float BANNER_RING_RADIUS = 12f;

    /**
     * The game reference is the only constructor input; the lists start empty, as reset leaves
     * them.
     */
    FoeAi(Game game) {
        this.game = game;
    }

    /**
     * Clears both remembered lists and the raised count. Without it, spots and aims from a
     * previous encounter would still be raised or followed.
     */
    void reset() {
        spots.clear();
        aims.clear();
        raisedCount = 0;
    }

    /**
     * Every transition made through here restarts stateTime at zero. Timed checks such as
     * stateTime >= RECOVER_TIME therefore count from entry into the new state.
     */
    private void setState(Enemy e, byte next) {
        e.state = next;
        e.stateTime = 0f;
    }

    /**
     * Yaw convention shared with roarKnockback and the worm: yaw 0 faces +z, and forward is (-sin
     * yaw, cos yaw). Example: a target directly at +x gives atan2(-1, 0) = -π/2.
     */
    private static float facingAngle(Enemy e, float tx, float tz) {
        return (float) Math.atan2(-(tx - e.pos.x), tz - e.pos.z);
    }

    // ---- State machine ----

    byte adjustAttackState(Enemy e, byte state, EnemyAi.MoveState m) {
        // Remaps the incoming attack state per type. A volva closer than 11 units always gets 6. A
        // volva not raising or chanting turns 0 into 7 and passes other values through, and a
        // volva mid-cast gets 0. A huskarl passes every value except 6 and 3, which become 0. All
        // other types get 0.
        switch (e.type) {
            case VOLVA:
                if (m.distance < 11.0f) return 6;
                if (e.state != VOLVA_RAISE && e.state != VOLVA_CHANT) return state == 0 ? (byte) 7 : state;
                return 0;
            case HUSKARL:
                return (state != 6 && state != 3) ? state : (byte) 0;
            default:
                return 0;
        }
    }

    /**
     * Only huskarl, runner, banner and volva are driven here. Valkyrie and worm have their own
     * update methods that move the foe themselves.
     */
    void updateState(Enemy e, EnemyAi.MoveState m, float dt) {
        switch (e.type) {
            case HUSKARL -> updateHuskarl(e, m, dt);
            case RUNNER -> updateRunner(e, m, dt);
            case BANNER -> updateBanner(e, m, dt);
            case VOLVA -> updateVolva(e, m, dt);
            default -> {}
        }
    }

    // ===== Runner =====

    private void updateRunner(Enemy e, EnemyAi.MoveState m, float dt) {
        // Runners charge straight at the target whenever mode is 0 or 2. The 1e-4 added to the
        // length keeps the division finite when the runner stands on the target.
        m.forwardSpeed = e.type.speed;
        if (m.mode == 0 || m.mode == 2) {
            float dx = m.targetPos.x - e.pos.x;
            float dz = m.targetPos.z - e.pos.z;
            float len = (float) Math.sqrt(dx * dx + dz * dz) + 1e-4f;
            m.dirX = dx / len;
            m.dirZ = dz / len;
            m.forced = true;
        }
        if (m.distance > 8.0f && m.mode == 0) {
            // Beyond 8 units in mode 0, the sideways speed swings between -4.5 and +4.5. The
            // per-foe phase keeps runners from weaving in step.
            m.sideSpeed = (float) Math.sin(game.time * 2.3f + e.phase) * 4.5f;   // sideways weave
        }

        switch (e.state) {
            case RUNNER_RUN -> {
                // RUN is entered as a hop by tryRunnerRetreat and ends on landing. Falling through
                // to the checks below lets a landed runner shriek or strike on the same tick.
                if (e.grounded) setState(e, (byte) 0);
            }
            case RUNNER_SHRIEK -> {
                m.forwardSpeed = 0;
                m.sideSpeed = 0;
                m.holdPosition = true;
                m.yawOverride = facingAngle(e, m.targetPos.x, m.targetPos.z);
                // The shriek freezes the runner facing the target for LUNGE_WINDUP_TIME (0.42 s)
                // before the ballistic lunge is computed, so the lunge aims at where the target is
                // at launch.
                if (e.stateTime >= LUNGE_WINDUP_TIME) startLunge(e, m);
                return;
            }
            case RUNNER_LUNGE -> {
                m.forced = true;
                m.forwardSpeed = 0;
                // The 0.12 s guard skips the launch frames. The cooldown set after a hit limits it
                // to one hit per lunge under 0.8 s.
                if (e.stateTime > 0.12f && m.distance < 1.9f && e.cooldown <= 0) {
                    game.enemyAi.strikeTarget(e, 16f, 9f);
                    e.cooldown = 0.8f;
                }
                // The lunge ends on landing after 0.2 s, or after 2 s whatever happens, so a
                // runner that never reports grounded still leaves LUNGE.
                if ((e.stateTime > 0.2f && e.grounded) || e.stateTime > 2.0f) setState(e, (byte) 0);
                return;
            }
            case RUNNER_RECOVER -> {
                if (e.stateTime >= RECOVER_TIME) setState(e, (byte) 0);
            }
        }

        // The runner shrieks when its long-range cooldown is spent, the target is visible and in
        // the 4 to 13 band, and it stands on the ground. The pitch varies with serialId % 5, from
        // 0.95 to 1.07.
        if (e.state != RUNNER_RUN && e.attackCooldown <= 0f && m.hasSight && m.distance > NEAR_RANGE && m.distance < FAR_RANGE
                && (e.grounded || e.state == RUNNER_RUN)) {
            setState(e, RUNNER_SHRIEK);
            game.playSound(Effects.SoundEvent.RUNNER_SHRIEK, e.pos, 0.75f, 0.95f + (e.serialId % 5) * 0.03f);
        }
        // Close-range strike at under 2.2 units. The RECOVER state it enters only lasts
        // RECOVER_TIME before the runner returns to state 0.
        if (m.distance < 2.2f && e.cooldown <= 0f) {
            game.enemyAi.strikeTarget(e, 11f, 6f);
            e.cooldown = 0.7f;
            setState(e, RUNNER_RECOVER);
        }
    }

    /**
     * Solves a ballistic arc to a point 1.2 below the target, led by 0.35 along the runner's
     * forward vector. Flight time is the horizontal distance divided by 17, clamped to 0.35 to 0.8
     * s. Example: at 4 units, 4/17 is about 0.24 and is raised to 0.35, giving about 11.4 units/s
     * horizontally. At 20 units the time caps at 0.8, giving 25 units/s.
     */
    private void startLunge(Enemy e, EnemyAi.MoveState m) {
        setState(e, RUNNER_LUNGE);
        float leadT = 0.35f;
        float tx = m.targetPos.x + e.forward.x * leadT;
        float tz = m.targetPos.z + e.forward.z * leadT;
        float ty = m.targetPos.y - 1.2f;
        float dx = tx - e.pos.x, dz = tz - e.pos.z;
        float horiz = (float) Math.sqrt(dx * dx + dz * dz) + 1e-4f;
        float gravity = 30f * game.terrain.physics.gravity;
        float t = Math.clamp(horiz / 17f, 0.35f, 0.8f);
        // The vertical speed that reaches ty after t seconds under the given gravity: the height
        // gap divided by t, plus half of gravity times t. It is then clamped to 3 to 16 so very
        // short or very high lunges stay within a usable hop.
        float vy = (ty - e.pos.y) / t + 0.5f * gravity * t;
        e.velocity.set(dx / t, Math.clamp(vy, 3.0f, 16.0f), dz / t);
        e.throwDuration = t;
        e.grounded = false;
        // The long cooldown gates the next shriek. serialId % 4 spreads it across 3.0, 3.3, 3.6
        // and 3.9 s so a pack does not lunge in unison.
        e.attackCooldown = 3.0f + (e.serialId % 4) * 0.3f;
    }

    /** Makes the runner hop back into its run state unless it is stunned, shrieking or lunging. */
    boolean tryRunnerRetreat(Enemy e) {
        // A runner committed to a shriek or lunge ignores the retreat, and so does a stunned one.
        // A false result tells the caller nothing was changed.
        if (e.type != Enemy.Type.RUNNER || e.isStunned() || e.state == RUNNER_LUNGE || e.state == RUNNER_SHRIEK) return false;
        e.velocity.y = 7.5f;
        e.grounded = false;
        if (e.state != RUNNER_RUN) setState(e, RUNNER_RUN);
        // stateTime is set slightly above zero after setState has zeroed it. This is the only
        // change when the runner was already in RUN.
        e.stateTime = 0.01f;
        return true;
    }

    // ===== Huskarl =====

    private void updateHuskarl(Enemy e, EnemyAi.MoveState m, float dt) {
        // Windup, swing and dash each return early. Only the guard path below them adjusts
        // movement toward, around or at the target.
        AgentState agent = e.agent;
        switch (e.state) {
            case HUSKARL_WINDUP -> {
                m.forwardSpeed = 0;
                m.sideSpeed = 0;
                m.holdPosition = true;
                // The windup holds still for 0.55 s before the swing, giving the player a fixed
                // warning.
                if (e.stateTime >= 0.55f) setState(e, HUSKARL_SWING);
                return;
            }
            case HUSKARL_SWING -> {
                m.forwardSpeed = 2.2f;
                m.sideSpeed = 0;
                for (int i = 0; i < 3; i++) {
                    // Three blows land as stateTime crosses 0.14, 0.42 and 0.70 s. Testing
                    // stateTime >= at while stateTime - dt < at fires each one exactly once,
                    // whatever the frame rate. The second strike argument rises 7, 10, 13.
                    float at = 0.14f + i * 0.28f;
                    if (e.stateTime >= at && e.stateTime - dt < at) {
                        if (m.distance < 3.3f) {
                            game.enemyAi.strikeTarget(e, 14f, 7 + i * 3);
                        }
                        game.playSound(Effects.SoundEvent.SWORD_SWING, e.pos, 0.6f, 0.95f + i * 0.08f);
                    }
                }
                if (e.stateTime >= HUSKARL_SWING_TIME) {
                    setState(e, HUSKARL_GUARD);
                    // The cooldown set after the swing blocks the next windup for 1.6 s, so the
                    // guard path first closes or weaves again.
                    e.cooldown = 1.6f;
                }
                return;
            }
            case HUSKARL_DASH -> {
                m.forwardSpeed = 13f;
                m.sideSpeed = 0;
                m.forced = true;
                // A dash that reaches the target within 2.4 units strikes and chains straight into
                // a windup. Otherwise it gives up after HUSKARL_DASH_TIME and returns to guard.
                if (m.distance < 2.4f && e.cooldown <= 0f) {
                    game.enemyAi.strikeTarget(e, 16f, 14f);
                    e.cooldown = 1.2f;
                    setState(e, HUSKARL_WINDUP);
                    return;
                }
                if (e.stateTime >= HUSKARL_DASH_TIME) setState(e, HUSKARL_GUARD);
                return;
            }
            default -> {
                // Any state not handled above, including 0, is normalised to GUARD. Only
                // setState's timer reset happens on re-entry.
                if (e.state != HUSKARL_GUARD) setState(e, HUSKARL_GUARD);
            }
        }

        // --- Guard: close in, weave, then wind up or dash. ---
        m.forwardSpeed = (m.range > 2.2f ? (m.distance < 22f ? 4.6f : e.type.speed) : 0f);
        if (m.distance > 5f && m.distance < 14f && m.mode == 0) {
            // The cast to int flips the strafe sign every 2 seconds of game.time. Adding serialId
            // shifts the parity, so neighbouring huskarls strafe opposite ways.
            m.sideSpeed = ((int) (game.time * 0.5f + e.serialId) % 2 == 0 ? 1 : -1) * 2.4f;
        }
        // The windup takes precedence over the dash. The dash additionally needs sight, a 4.5 to
        // 10 band, footing and a height gap under 1.5, and its cooldown spreads over 5, 6 or 7 s
        // by serialId % 3.
        if (m.distance < 2.8f && e.cooldown <= 0) {
            setState(e, HUSKARL_WINDUP);
            game.playSound(Effects.SoundEvent.SWORD_SWING, e.pos, 0.35f, 0.7f);
        } else if (m.hasSight && m.distance > 4.5f && m.distance < 10f
                && e.attackCooldown <= 0f && e.grounded && Math.abs(m.heightAboveTarget) < 1.5f) {
            setState(e, HUSKARL_DASH);
            e.attackCooldown = 5.0f + (e.serialId % 3);
            game.playSound(Effects.SoundEvent.DASH, e.pos, 0.7f, 0.6f);
        }
        // Clamps the agent's turnRate to at least zero.
        agent.turnRate = Math.max(agent.turnRate, 0.0f);
    }

    /** True for a live, unstunned, active huskarl that is guarding or dashing. */
    static boolean isHuskarlAttacking(Enemy e) {
        // Besides type and state, idleTicks must be zero and the foe must be alive and unstunned.
        return e.type == Enemy.Type.HUSKARL && (e.state == HUSKARL_GUARD
                || e.state == HUSKARL_DASH) && e.idleTicks == 0 && !e.isStunned() && !e.dead;
    }

    // ===== Volva =====

    private void updateVolva(Enemy e, EnemyAi.MoveState m, float dt) {
        // The volva moves only in mode 1 or beyond range 20, so it keeps its distance and casts
        // rather than closes.
        AgentState agent = e.agent;
        m.forwardSpeed = (m.mode == 1 || m.range > 20f) ? e.type.speed : 0f;

        if (e.state == VOLVA_RAISE) {
            m.forwardSpeed = 0;
            m.holdPosition = true;
            // After 1.6 s of raising it revives bodies and returns to 0. The positive turnRate it
            // sets (8 to 10 by serialId % 3) blocks the next raise, since a raise needs turnRate
            // <= 0.
            if (e.stateTime >= 1.6f) {
                raiseRemembered(e);
                setState(e, (byte) 0);
                agent.turnRate = 8 + (e.serialId % 3);
            }
            return;
        }
        if (e.state == VOLVA_CHANT) {
            m.forwardSpeed = 0;
            m.yawOverride = facingAngle(e, m.targetPos.x, m.targetPos.z);
            if (e.stateTime >= VOLVA_CAST_TIME) {
                // e.pos is moved to a hand offset only while fireShot runs, so the shot leaves
                // from there, and is then restored from the copy. Any error between the two lines
                // would leave the volva displaced.
                Vector3f save = new Vector3f(e.pos);
                CreatureBrain.offsetFromCreature(e, 0.45f, 1.5f, 0.6f, e.pos);
                game.enemyAi.fireShot(e, m.targetPos, 1, 14f, 13f, 0f);
                e.pos.set(save);
                setState(e, (byte) 0);
                e.attackCooldown = 4.0f + (e.serialId % 3) * 0.5f;
            }
            return;
        }
        // An agent in state 6 skips both the raise and the chant checks.
        if (agent.state == 6) return;

        // Raise remembered bodies when some lie nearby and few raised foes are alive.
        if (agent.turnRate <= 0f && countNearbySpots(e.pos, VOLVA_RAISE_RANGE) > 0 && countLiveMonsters() < 10) {
            setState(e, VOLVA_RAISE);
            game.playSound(Effects.SoundEvent.VOLVA_RAISE, e.pos, 0.8f, 1.0f);
            return;
        }
        // The chant fires from 9 to 40 units with sight. Below 9 the volva only repositions.
        if (e.attackCooldown <= 0f && m.hasSight && m.distance > 9f && m.distance < 40f) setState(e, VOLVA_CHANT);
    }

    /**
     * A spot counts once it is older than 0.8 s and lies within radius on the ground plane and
     * within 8 units of height. These are the same limits raiseRemembered applies, so a positive
     * count means at least one spot will be raised.
     */
    private int countNearbySpots(Vector3f pos, float radius) {
        int count = 0;
        for (float[] s : spots) {
            if (s[4] > 0.8f && Math.hypot(s[0] - pos.x, s[2] - pos.z) < radius && Math.abs(s[1] - pos.y) < 8)
                count++;
        }
        return count;
    }

    /**
     * Counts living foes marked elite. Within this class, raiseRemembered is what sets that flag.
     */
    private int countLiveMonsters() {
        int n = 0;
        for (Enemy other : game.enemies) {
            if (!other.dead && other.elite) n++;
        }
        return n;
    }

    /** Raises up to three remembered bodies near the caster. */
    private void raiseRemembered(Enemy caster) {
        // Walking from the end visits the newest spots first. It also lets spots.remove(i) run
        // without skipping an entry, since only indices already visited shift.
        int raised = 0;
        for (int i = spots.size() - 1; i >= 0 && raised < 3; i--) {
            float[] s = spots.get(i);
            if (s[4] < 0.8f) continue;                       // too fresh
            if (Math.hypot(s[0] - caster.pos.x, s[2] - caster.pos.z) > VOLVA_RAISE_RANGE) continue;
            if (Math.abs(s[1] - caster.pos.y) > 8) continue;
            // The stored ordinal maps back to a type, and any type outside grunt, charger, shield,
            // huskarl or runner comes back as a grunt. Volvas, valkyries, worms and banners are
            // therefore never raised as themselves.
            Enemy.Type type = Enemy.Type.values()[(int) s[3]];
            if (type != Enemy.Type.GRUNT && type != Enemy.Type.CHARGER && type != Enemy.Type.SHIELD
                    && type != Enemy.Type.HUSKARL && type != Enemy.Type.RUNNER) type = Enemy.Type.GRUNT;
            // The body spawns just above the remembered ground height, then gets 0.55 of its
            // damage and walk speed, the elite flag and 0.9 scale. The upward 5.0 velocity makes
            // it rise out of the ground.
            Enemy dead = new Enemy(type, s[0], s[1] + type.halfHeight + 0.05f, s[2], 0f);
            game.enemies.add(dead);
            dead.damage *= 0.55f;
            dead.walkSpeed *= 0.55f;
            dead.elite = true;
            dead.scale = 0.9f;
            dead.velocity.set(0, 5.0f, 0);
            // findFreeSpot runs only if the spawn point overlaps solid terrain, before register,
            // so the foe is placed before it joins the AI.
            if (game.enemyAi.overlapsSolid(dead, dead.pos.x, dead.pos.y, dead.pos.z))
                game.enemyAi.findFreeSpot(dead);
            game.enemyAi.register(dead);
            spots.remove(i);
            raised++;
            raisedCount++;
            game.particles.burst(s[0], s[1] + 0.3f, s[2], 26, 6f, 0.9f, 0.22f, 0xB080FF, FULL_SCALE, -3f);
        }
        if (raised > 0) game.playSound(Effects.SoundEvent.VOLVA_RAISE, caster.pos, 0.6f, 0.7f);
    }

    /** Remembers where a grounded foe stood, if a Volva is alive or can still appear. */
    void rememberSpot(Enemy e) {
        // Flying, airborne, fluid-bound and worm foes leave no spot. Only foes that fell on ground
        // can be raised.
        if (!e.type.ground || e.airborne || e.inFluid || e.type == Enemy.Type.WORM) return;
        boolean hasVolva = false;
        for (Enemy other : game.enemies) {
            if (!other.dead && other.type == Enemy.Type.VOLVA) {
                hasVolva = true;
                break;
            }
        }
        // Spots are recorded only while a living volva exists or some spawn point lists the volva
        // type. Otherwise the list would fill with bodies nobody can raise.
        if (!hasVolva && !isTypeInEncounter(Enemy.Type.VOLVA)) return;
        float groundY = game.terrain.groundY(e.pos.x, e.pos.y + 0.5f, e.pos.z);
        // A groundY below -50 means no ground was found under the body, so the spot is dropped.
        if (groundY < -50) return;
        spots.add(new float[]{e.pos.x, groundY, e.pos.z, e.type.ordinal(), 0f});
        // The list is capped at 40 entries, and the oldest is dropped first by List.removeFirst.
        if (spots.size() > 40) spots.removeFirst();
    }

    /**
     * True when any spawn point of the current waves can produce the type; one match is enough.
     */
    private boolean isTypeInEncounter(Enemy.Type type) {
        for (Spawns.SpawnPoint point : game.waves.points) {
            if (point.types.contains(type)) return true;
        }
        return false;
    }

    // ===== Banner-bearer =====

    private void updateBanner(Enemy e, EnemyAi.MoveState m, float dt) {
        // The bearer walks until it is within BANNER_STAND_DISTANCE (3.6) of its range target and
        // then stands, so it rallies from close behind the front.
        AgentState agent = e.agent;
        m.forwardSpeed = m.range > BANNER_STAND_DISTANCE ? e.type.speed : 0f;
        switch (e.state) {
            case BANNER_CRY_START -> {
                m.forwardSpeed = 0;
                m.holdPosition = true;
                // After a 1.0 s build-up the cry triggers SquadAssigner.alertNearby. The rallied
                // count is printed only when EnemySpawner.spawnEnabled is set.
                if (e.stateTime >= 1.0f) {
                    setState(e, BANNER_CRY);
                    int rallied = SquadAssigner.alertNearby(e, game.enemies);
                    game.playSound(Effects.SoundEvent.BANNER_CRY, e.pos, 1.0f, 0.95f);
                    if (EnemySpawner.spawnEnabled)
                        System.out.printf("[foes] banner cry: %d rallied%n", rallied);
                }
                return;
            }
            case BANNER_CRY -> {
                m.forwardSpeed = 0;
                m.holdPosition = true;
                if (e.stateTime >= 1.2f) {
                    setState(e, (byte) 0);
                    // Setting turnRate to 12 to 15 (serialId % 4) after a cry blocks the next cry,
                    // because the cry check below needs turnRate <= 0.
                    agent.turnRate = 12.0f + (e.serialId % 4);
                }
                return;
            }
            case BANNER_ROAR -> {
                m.forwardSpeed = 0;
                m.holdPosition = true;
                m.yawOverride = facingAngle(e, m.targetPos.x, m.targetPos.z);
                // The roar winds up for 0.7 s facing the target. roarKnockback runs as RECOVER is
                // entered, so the blow follows the pose change.
                if (e.stateTime >= 0.7f) {
                    setState(e, BANNER_ROAR_RECOVER);
                    roarKnockback(e);
                }
                return;
            }
            case BANNER_ROAR_RECOVER -> {
                m.forwardSpeed = 0;
                if (e.stateTime >= BANNER_ROAR_RECOVER_TIME) setState(e, (byte) 0);
                return;
            }
        }

        // The roar takes priority over the cry whenever the target is within 4.4 units. Its 2.4 s
        // cooldown spaces repeated roars.
        if (m.distance < 4.4f && e.cooldown <= 0f) {
            setState(e, BANNER_ROAR);
            e.cooldown = 2.4f;
            game.playSound(Effects.SoundEvent.BOSS_ROAR, e.pos, 0.6f, 1.3f);
            return;
        }
        // Cry once enough foes are nearby or the agent has waited long enough; otherwise retry shortly.
        if (agent.turnRate <= 0f && (m.hasSight || m.distance < 35f)) {
            int nearby = 0;
            for (Enemy other : game.enemies) {
                // 225 is 15 squared, so this counts other living foes within 15 units. With three
                // of them, or once agent.elapsed passes 8, the bearer cries; otherwise turnRate =
                // 1.0 delays the next try.
                if (other != e && !other.dead && other.pos.distanceSquared(e.pos) < 225f) nearby++;
            }
            if (nearby >= 3 || agent.elapsed > 8f) setState(e, BANNER_CRY_START);
            else agent.turnRate = 1.0f;
        }
    }

    /** Hits players in front of the bearer and within reach with a knockback blow. */
    private void roarKnockback(Enemy e) {
        // Forward is (-sin yaw, cos yaw), matching facingAngle. A cosine of -0.2 or more toward
        // the player admits anyone within about 101.5° of facing. Example: a player straight to
        // the side gives cosine 0 and is hit.
        float fx = -(float) Math.sin(e.yaw), fz = (float) Math.cos(e.yaw);
        for (Game.TrackedEntity pl : game.players) {
            Vector3f pp = pl.position();
            float dx = pp.x - e.pos.x, dz = pp.z - e.pos.z;
            float d = (float) Math.sqrt(dx * dx + dz * dz) + 1e-4f;
            if (d > 4.8f || (dx * fx + dz * fz) / d < -0.2f) continue;   // range, and not from behind
            // The player's y minus 1.6 is compared with the bearer's base (pos.y - halfHeight),
            // and players more than 3 units off in height are skipped.
            if (Math.abs(pp.y - 1.6f - (e.pos.y - e.type.halfHeight)) > 3f) continue;
            // Damage scales 24 by strength and chargeBonus. The push is 16 units/s outward along
            // the ground plus 7 upward.
            game.creatureBrain.sendHit(pl.id(), 24f * e.strength * game.enemyRegistry.chargeBonus(e),
                    new Vector3f(dx / d * 16f, 7f, dz / d * 16f), EntityIcons.enemyCode(e.type), e.pos);
        }
        game.playSound(Effects.SoundEvent.AXE_SWING, e.pos, 0.9f, 0.6f);
    }

    /** True if a live banner bearer stands within 12 units of this foe. */
    boolean isNearBanner(Enemy e) {
        // A bearer never counts as near a banner, so bearers cannot boost each other.
        if (e.type == Enemy.Type.BANNER) return false;
        // The list of bearers is rebuilt at most once per frame.
        if (bannerCacheTick != game.frameCount) {
            bannerCacheTick = game.frameCount;
            banners.clear();
            for (Enemy other : game.enemies) {
                if (!other.dead && other.type == Enemy.Type.BANNER) banners.add(other);
            }
        }
        for (Enemy banner : banners) {
            // The dead check repeats because a bearer cached earlier in the frame may have died
            // since. 12 * 12 compares squared distances, so no square root is needed.
            if (!banner.dead && banner.pos.distanceSquared(e.pos) < 12f * 12f) return true;
        }
        return false;
    }

    /**
     * Cache of living bearers, valid only for the frame recorded in bannerCacheTick.
     */
    private final List<Enemy> banners = new ArrayList<>();
    private int bannerCacheTick = -1;

    // ===== Valkyrie =====

    boolean updateValkyrie(Enemy e, Vector3f target, float dist, float dt) {
        // Returns false for non-valkyries so the caller can try other handlers. Every valkyrie
        // path returns true because this method moves the foe itself.
        if (e.type != Enemy.Type.VALKYRIE) return false;
        // A stun applied from outside, while not already in STUN, pauses the machine. The foe
        // slows at 3 per second, sinks at 4 units/s², and moves without advancing stateTime.
        if (e.isStunned() && e.state != VALKYRIE_STUN) {
            e.velocity.mul(1f - Math.min(1f, 3f * dt));
            e.velocity.y -= 4f * dt;
            moveWithCollision(e, dt);
            return true;
        }
        // State 0 accumulates no stateTime; only the attack states count.
        if (e.state != 0) e.stateTime += dt;

        switch (e.state) {
            case VALKYRIE_HOVER -> {                        // slow down and face the target
                e.velocity.mul(1f - Math.min(1f, 4f * dt));
                e.aimYaw = facingAngle(e, target.x, target.z);
                // After VALKYRIE_AIM_TIME of hovering, the direction is locked once in aimSpear.
                // The dive then follows that fixed line rather than tracking the target.
                if (e.stateTime >= VALKYRIE_AIM_TIME) aimSpear(e, target);
            }
            case VALKYRIE_AIM -> {                          // dive along the locked aim
                float[] aim = findAim(e);
                // The velocity is rebuilt each tick from the stored unit direction times 32. If
                // the aim entry was pruned, the previous velocity carries on.
                if (aim != null) e.velocity.set(aim[1], aim[2], aim[3]).mul(VALKYRIE_DASH_SPEED);
                e.aimYaw = (float) Math.atan2(-e.velocity.x, e.velocity.z);
                for (Game.TrackedEntity pl : game.players) {
                    // Only one player is hit per dive: the valkyrie goes straight to RECOVER with
                    // a 1.0 s cooldown and bounces up and back at 9 up and 6 along the dive.
                    if (pl.position().distance(e.pos) < 1.8f && e.cooldown <= 0) {
                        Vector3f dir = new Vector3f(e.velocity).normalize();
                        game.creatureBrain.sendHit(pl.id(), 22f * e.strength * game.enemyRegistry.chargeBonus(e),
                                new Vector3f(dir.x * 12f, 6f, dir.z * 12f), EntityIcons.enemyCode(e.type), e.pos);
                        e.cooldown = 1.0f;
                        setState(e, VALKYRIE_RECOVER);
                        e.velocity.set(dir.x * 6f, 9f, dir.z * 6f);
                        return true;
                    }
                }
                // The dive moves the foe directly to the next position, bypassing
                // moveWithCollision. Solidity is probed 0.6 below that point, so the spear tip
                // rather than the centre meets the ground.
                float nx = e.pos.x + e.velocity.x * dt, ny = e.pos.y + e.velocity.y * dt, nz = e.pos.z + e.velocity.z * dt;
                if (game.terrain.isSolid(nx, ny - 0.6f, nz) || e.stateTime > VALKYRIE_HIT_TIME) {
                    if (e.stateTime <= VALKYRIE_HIT_TIME) {            // hit something solid: stuck a moment
                        setState(e, VALKYRIE_STUN);
                        e.velocity.zero();
                        game.playSound(Effects.SoundEvent.AXE_HIT, e.pos, 0.8f, 0.7f);
                        game.particles.burst(e.pos.x, e.pos.y - 0.6f, e.pos.z, 18, 6f, 0.8f, 0.3f, 0xD8CDB8, 0f, -6f);
                        return true;
                    }
                    // A dive that ran past VALKYRIE_HIT_TIME without touching anything goes to
                    // RECOVER, skipping the stun.
                    setState(e, VALKYRIE_RECOVER);
                }
                e.pos.set(nx, ny, nz);
                return true;
            }
            case VALKYRIE_STUN -> {
                e.velocity.zero();
                // The valkyrie stays stuck for VALKYRIE_STRIKE_TIME (1.8 s), then launches upward
                // at 8.
                if (e.stateTime >= VALKYRIE_STRIKE_TIME) {
                    setState(e, VALKYRIE_RECOVER);
                    e.velocity.set(0, 8f, 0);
                }
                return true;
            }
            case VALKYRIE_RECOVER -> {
                // The climb eases velocity toward straight up at 8. After 1.1 s it returns to
                // orbit with a 4.5 to 6.0 s attack cooldown (serialId % 4 in steps of 0.5).
                e.velocity.lerp(new Vector3f(0, 8f, 0), Math.min(1f, 3f * dt));   // climb back up
                if (e.stateTime >= VALKYRIE_RECOVER_TIME) {
                    setState(e, (byte) 0);
                    e.attackCooldown = 4.5f + (e.serialId % 4) * 0.5f;
                }
            }
            default -> {
                // Orbit above the target, offset by the foe's phase.
                float ang = e.phase + game.time * ORBIT_SPIN_RATE;
                // The orbit point is 14 units from the target horizontally, 10.5 above it, bobbing
                // ±2. e.phase spreads several valkyries around the circle.
                scratchTarget.set(target).add((float) Math.cos(ang) * 14f, 10.5f + (float) Math.sin(game.time * 0.9f + e.phase) * 2f, (float) Math.sin(ang) * 14f);
                scratchDir.set(scratchTarget).sub(e.pos);
                // The direction is scaled to the type speed times speedBonus. It is only
                // normalised when longer than 1e-4, which avoids dividing by a zero vector when
                // the foe sits on the orbit point.
                if (scratchDir.lengthSquared() > 1e-4f) scratchDir.normalize(e.type.speed * game.enemyRegistry.speedBonus(e));
                e.velocity.lerp(scratchDir, Math.min(1f, 1.8f * dt));
                // Attack needs a spent cooldown, range under 48, a non-negative aiDelay and line
                // of sight. The scream pitch varies with serialId % 5.
                if (e.attackCooldown <= 0 && dist < 48f && e.aiDelay >= 0
                        && game.enemyAi.hasLineOfSight(e, target)) {
                    setState(e, VALKYRIE_HOVER);
                    game.playSound(Effects.SoundEvent.VALKYRIE_SCREAM, e.pos, 0.95f,
                            0.95f + (e.serialId % 5) * 0.04f);
                }
            }
        }

        float ground = game.terrain.groundY(e.pos.x, e.pos.y, e.pos.z);
        // Within 3 units of ground the valkyrie is pushed up at 26 units/s², except while diving,
        // so hover and orbit never scrape terrain.
        if (e.pos.y - ground < 3.0f && e.state != VALKYRIE_AIM) e.velocity.y += 26f * dt;
        game.enemyAi.separateFromNeighbors(e, dt, false);
        moveWithCollision(e, dt);
        return true;
    }

    /**
     * Aims at a point 0.8 below the target, offset 0.3 along the valkyrie's own forward vector. An
     * existing entry for this serial id is overwritten, so each valkyrie keeps at most one aim.
     */
    private void aimSpear(Enemy e, Vector3f target) {
        setState(e, VALKYRIE_AIM);
        float tx = target.x + e.forward.x * 0.3f, ty = target.y - 0.8f, tz = target.z + e.forward.z * 0.3f;
        scratchDir.set(tx - e.pos.x, ty - e.pos.y, tz - e.pos.z).normalize();
        float[] s = findAim(e);
        if (s == null) {
            s = new float[4];
            s[0] = e.serialId;
            aims.add(s);
        }
        s[1] = scratchDir.x;
        s[2] = scratchDir.y;
        s[3] = scratchDir.z;
    }

    /**
     * The serial id is stored as a float and cast back. This is exact for ids up to 16,777,216,
     * the largest run of integers a float represents.
     */
    private float[] findAim(Enemy e) {
        for (float[] aim : aims) if ((int) aim[0] == e.serialId) return aim;
        return null;
    }

    /**
     * Each axis is tried separately, x then z then y, so a blocked axis does not stop the others
     * and the foe slides along walls. A blocked horizontal axis reverses at 0.3 of its speed.
     */
    private void moveWithCollision(Enemy e, float dt) {
        World terrain = game.terrain;
        float nx = e.pos.x + e.velocity.x * dt;
        if (terrain.isSolid(nx, e.pos.y, e.pos.z)) e.velocity.x *= -0.3f; else e.pos.x = nx;
        float nz = e.pos.z + e.velocity.z * dt;
        if (terrain.isSolid(e.pos.x, e.pos.y, nz)) e.velocity.z *= -0.3f; else e.pos.z = nz;
        float ny = e.pos.y + e.velocity.y * dt;
        // Hitting a ceiling while rising sets a downward -1. Landing bounces up by 3 minus 0.3 of
        // the falling speed; for example, falling at -10 gives 6.
        if (terrain.isSolid(e.pos.x, ny, e.pos.z)) e.velocity.y = e.velocity.y > 0 ? -1f : 3.0f - e.velocity.y * 0.3f;
        else e.pos.y = ny;
        // The foe is clamped 2 units inside the world's x and z extents, and at most 12 above
        // sizeY.
        e.pos.x = Math.clamp(e.pos.x, 2f, terrain.sizeX - 2f);
        e.pos.z = Math.clamp(e.pos.z, 2f, terrain.sizeZ - 2f);
        e.pos.y = Math.min(e.pos.y, terrain.sizeY + 12f);
    }

    // ===== Worm =====

    boolean updateWorm(Enemy e, Vector3f target, float dist, float dt) {
        // Non-worms return false. A worm in the base state 0 is put into BURROW immediately, so a
        // worm is never idle.
        if (e.type != Enemy.Type.WORM) return false;
        if (e.state == 0) setState(e, WORM_BURROW);

        // The worm is placed on the ground height near the target every tick. Velocity is zeroed
        // and grounded forced true, so physics does not move it.
        float ground = groundHeightNear(e.pos.x, e.pos.z, target);
        float dx = target.x - e.pos.x, dz = target.z - e.pos.z;
        float horiz = (float) Math.sqrt(dx * dx + dz * dz) + 1e-4f;
        e.velocity.zero();
        e.grounded = true;

        switch (e.state) {
            case WORM_BURROW -> {
                float burrowSpeed = e.type.speed * game.enemyRegistry.speedBonus(e);
                if (e.aiDelay >= 0 && horiz > 0.5f) {
                    // The step is the smaller of the remaining distance and speed × dt, so the
                    // worm never overshoots. It stops once within 0.5.
                    float step = Math.min(horiz, burrowSpeed * dt);
                    e.pos.x += dx / horiz * step;
                    e.pos.z += dz / horiz * step;
                    e.yaw = (float) Math.atan2(-dx, dz);
                }
                e.pos.y = groundHeightNear(e.pos.x, e.pos.z, target) - WORM_DEPTH;
                // The worm rises when it is under 2.5 units from the target horizontally, its
                // cooldown is spent, and the target's y minus 1.6 is within 3 of the ground.
                if (e.aiDelay >= 0 && horiz < 2.5f && e.attackCooldown <= 0f
                        && Math.abs(target.y - 1.6f - ground) < 3) {             // the target is right above
                    setState(e, WORM_RISE);
                    game.playSound(Effects.SoundEvent.WORM_RUMBLE, new Vector3f(e.pos.x, ground, e.pos.z), 1.0f, 1.0f);
                }
            }
            case WORM_RISE -> {
                // Over WORM_RISE_TIME the depth shrinks from 2.4 to 1.8 below ground, a visible
                // bulge before eruption.
                e.pos.y = ground - WORM_DEPTH * (1f - 0.25f * Math.min(1f, e.stateTime / WORM_RISE_TIME));
                if (e.stateTime >= WORM_RISE_TIME) eruptWorm(e, ground);
            }
            case WORM_ERUPT -> {
                // In 0.18 s the worm shoots up to its half height minus 0.2 above ground. It
                // switches to STRIKE at 0.5 s.
                e.pos.y = ground + e.type.halfHeight * Math.min(1f, e.stateTime / 0.18f) - 0.2f;
                if (e.stateTime >= WORM_ERUPT_TIME) setState(e, WORM_STRIKE);
            }
            case WORM_STRIKE, WORM_LUNGE -> {
                e.pos.y = ground + e.type.halfHeight - 0.2f;
                if (e.aiDelay >= 0) e.yaw = (float) Math.atan2(-dx, dz);
                if (e.state == WORM_LUNGE) {             // jab, then back to striking
                    if (e.stateTime >= 0.22f && e.stateTime - dt < 0.22f && dist < 4.2f)
                        game.enemyAi.strikeTarget(e, 20f, 10f);
                    if (e.stateTime >= 0.45f) {
                        setState(e, WORM_STRIKE);
                        // Restoring savedStateTime after the jab resumes the STRIKE clock where it
                        // left off. Lunges therefore do not extend the 3.6 s spent above ground.
                        e.stateTime = e.savedStateTime;
                    }
                    break;
                }
                // Saving every STRIKE tick keeps savedStateTime current at the moment a lunge
                // begins.
                e.savedStateTime = e.stateTime;
                if (dist < 4.0f && e.cooldown <= 0f && !e.isStunned()) {
                    setState(e, WORM_LUNGE);
                    e.cooldown = 1.2f;
                    game.playSound(Effects.SoundEvent.WORM_BURST, e.pos, 0.55f, 1.5f);
                    break;
                }
                // After 3.6 s above ground the worm submerges, unless it is stunned.
                if (e.stateTime >= 3.6f && !e.isStunned()) setState(e, WORM_SUBMERGE);
            }
            case WORM_SUBMERGE -> {
                // Sinks over 0.6 s from its surfaced height to 2.6 below ground. It then burrows
                // with a 2.5 to 3.5 s attack cooldown.
                e.pos.y = ground + e.type.halfHeight - 0.2f - (e.type.halfHeight + WORM_DEPTH) * Math.min(1f, e.stateTime / 0.6f);
                if (e.stateTime >= 0.6f) {
                    setState(e, WORM_BURROW);
                    e.attackCooldown = 2.5f + (e.serialId % 3) * 0.5f;
                }
            }
            default -> setState(e, WORM_BURROW);
        }
        // The timer advances after the switch, so a state entered this tick already shows dt on
        // the next tick.
        if (e.state != 0) e.stateTime += dt;
        return true;
    }

    /**
     * Ground is probed from 2 units above the higher of the target's y and the arena floor. If no
     * ground is found (below -50), the arena floor is used.
     */
    private float groundHeightNear(float x, float z, Vector3f target) {
        float g = game.terrain.groundY(x, Math.max(target.y, game.terrain.arenaFloor) + 2f, z);
        return g < -50f ? game.terrain.arenaFloor : g;
    }

    /**
     * Players within 2.8 horizontally, with y minus 1.6 within 2.5 of ground, take 24 × strength ×
     * chargeBonus and are thrown 15 up and 5 outward.
     */
    private void eruptWorm(Enemy e, float ground) {
        setState(e, WORM_ERUPT);
        for (Game.TrackedEntity pl : game.players) {
            Vector3f p = pl.position();
            float ex = p.x - e.pos.x, ez = p.z - e.pos.z;
            float d = (float) Math.sqrt(ex * ex + ez * ez) + 1e-4f;
            if (d > 2.8f || Math.abs(p.y - 1.6f - ground) > 2.5f) continue;
            game.creatureBrain.sendHit(pl.id(), 24f * e.strength * game.enemyRegistry.chargeBonus(e),
                    new Vector3f(ex / d * 5f, 15f, ez / d * 5f), EntityIcons.enemyCode(e.type), e.pos);
        }
        for (Enemy other : game.enemies) {      // toss nearby ground foes upward
            if (other == e || other.dead || !other.type.ground) continue;
            // Uses 3D distance from the eruption point at ground height to pick up ground foes
            // within 3.5 units. Their velocity is added to, not replaced.
            if (other.pos.distanceSquared(e.pos.x, ground, e.pos.z) > 3.5f * 3.5f) continue;
            other.velocity.add(0, 9f, 0);
        }
        game.playSound(Effects.SoundEvent.WORM_BURST, new Vector3f(e.pos.x, ground, e.pos.z), 1.0f, 1.0f);
    }

    /** Worms take a quarter of the damage while idle, burrowing or rising. */
    static float damageMultiplier(Enemy e, float amount) {
        // Non-worms pass through unchanged. For example, 40 damage to a burrowing worm becomes 10.
        if (e.type != Enemy.Type.WORM) return amount;
        return (e.state == WORM_BURROW || e.state == WORM_RISE || e.state == 0)
                ? amount * 0.25f : amount;
    }

    /** Ages remembered spots and drops aims of foes that are gone. */
    void tickRemembered(float dt) {
        // Spots ripen at 0.8 s, when raising may start, and are dropped after 25 s. Aims are
        // dropped once their valkyrie is no longer found in game.enemies or is dead.
        for (float[] s : spots) s[4] += dt;
        spots.removeIf(s -> s[4] > 25f);
        aims.removeIf(aim -> {
            Enemy author = Steering.findById(game.enemies, (int) aim[0]);
            return author == null || author.dead;
        });
    }

    // ===== Presentation =====

    void spawnStateEffects(Enemy e, byte state) {
        // Effects keyed by the state value passed in. BANNER_CRY sends 36 bursts outward in a
        // ring, alternating two colours.
        switch (state) {
            case RUNNER_LUNGE -> game.particles.burst(e.pos.x, e.pos.y - e.type.halfHeight + 0.1f, e.pos.z,
                    8, 4f, 0.5f, 0.25f, 0xD8CDB8, 0f, -2f);
            case WORM_ERUPT -> {
                float mouth = e.pos.y + 1.8000001f;
                game.particles.burst(e.pos.x, mouth, e.pos.z, 40, 11f, 1.2f, 0.4f, 0xB08860, 0f, -12f);
                game.particles.burst(e.pos.x, mouth, e.pos.z, 20, 7f, 0.8f, 0.3f, 0x8A6A48, 0f, -10f);
                addThreat(e.pos, 1.2f, 30f);
            }
            case WORM_SUBMERGE -> game.particles.burst(e.pos.x, e.pos.y - e.type.halfHeight + 0.2f, e.pos.z,
                    20, 6f, 0.8f, 0.3f, 0xB08860, 0f, -8f);
            case VALKYRIE_AIM -> game.particles.burst(e.pos.x, e.pos.y, e.pos.z,
                    16, 5f, 0.5f, 0.2f, 0xE8E0FF, FULL_SCALE, 0f);
            case VALKYRIE_STUN -> addThreat(e.pos, 0.4f, 25f);
            case BANNER_CRY -> {
                for (int i = 0; i < 36; i++) {
                    double angle = i * Math.PI * 2 / 36;
                    float px = (float) Math.cos(angle), pz = (float) Math.sin(angle);
                    game.particles.burst(e.pos.x, e.pos.y + 1.4f, e.pos.z, px * 13f, 1.2f, pz * 13f, 0.9f, 0.25f, i % 2 == 0 ? 0xFFD040 : 0xFFA020, FULL_SCALE, 0f, 2f);
                }
                addThreat(e.pos, 0.6f, 40f);
            }
            case BANNER_ROAR_RECOVER -> {
                Vector3f mouth = CreatureBrain.offsetFromCreature(e, 0, -e.type.halfHeight + 0.1f, 2.5f, new Vector3f());
                game.particles.burst(mouth.x, mouth.y + 0.3f, mouth.z, 16, 8f, 0.7f, 0.3f, 0xD8CDB8, 0f, -8f);
            }
            default -> {}
        }
    }

    /**
     * Adds camera shake that falls off linearly to zero at range. Example: 1.2 over 30 units at
     * distance 15 adds 0.6; at 30 or more it adds nothing.
     */
    private void addThreat(Vector3f pos, float amount, float range) {
        float d = game.cameraPos.distance(pos);
        game.shake += Math.max(0f, amount * (1f - d / range));
    }

    /**
     * These are chances per call, so the emission density depends on how often this runs.
     * VALKYRIE_AIM instead emits on every even frameCount.
     */
    void spawnAmbientParticles(float dt) {
        for (Enemy e : game.enemies) {
            if (e.dead || !e.type.isAdvanced()) continue;
            switch (e.state) {
                case RUNNER_SHRIEK -> {
                    if (game.random.nextFloat() < 0.5f)
                        game.particles.burst(e.pos.x, e.pos.y + 0.3f, e.pos.z, 0f, 1.2f, 0f, 0.3f, 0.1f, 0x3EF0E0, FULL_SCALE, 0f, 1f);
                }
                case VALKYRIE_AIM -> {
                    if ((game.frameCount & 1) == 0)
                        game.particles.burst(e.pos.x, e.pos.y, e.pos.z, 0f, 0f, 0f, 0.45f, 0.30f, 0xE8E0FF, FULL_SCALE, 0f, 1f);
                }
                case VOLVA_RAISE -> {
                    if (game.random.nextFloat() < 0.6f) {
                        double angle = game.random.nextDouble() * Math.PI * 2;
                        float rad = 0.6f + game.random.nextFloat() * 1.8f;
                        game.particles.burst(e.pos.x + (float) Math.cos(angle) * rad, e.pos.y - e.type.halfHeight + 0.1f, e.pos.z + (float) Math.sin(angle) * rad,
                                0f, 1.8f, 0f, 0.9f, 0.14f, game.random.nextBoolean() ? 0xB080FF : 0x7AFF9A, FULL_SCALE, 0f, 1f);
                    }
                }
                case WORM_BURROW -> {
                    if (game.random.nextFloat() < 0.45f) {
                        float sy = e.pos.y + WORM_DEPTH;
                        game.particles.burst(e.pos.x + (game.random.nextFloat() - 0.5f) * 1.4f, sy + 0.2f, e.pos.z + (game.random.nextFloat() - 0.5f) * 1.4f,
                                (game.random.nextFloat() - 0.5f) * 2f, 2.5f, (game.random.nextFloat() - 0.5f) * 2f,
                                0.5f, 0.2f, 0x9A7A58, 0f, -8f, 1f);
                    }
                }
                case WORM_RISE -> {
                    if (game.random.nextFloat() < 0.8f) {
                        double angle = game.random.nextDouble() * Math.PI * 2;
                        float rad = 1.2f + game.random.nextFloat() * 1.6f;
                        float sy = e.pos.y + 1.9200001f + 0.1f;
                        game.particles.burst(e.pos.x + (float) Math.cos(angle) * rad, sy, e.pos.z + (float) Math.sin(angle) * rad,
                                0f, 2.5f + game.random.nextFloat() * 2f, 0f, 0.5f, 0.22f, 0xA88A68, 0f, -9f, 1f);
                    }
                    // Rising worms add up to 0.05 shake per call, fading to zero at 20 units from
                    // the camera.
                    game.shake += Math.max(0, 0.05f * (1f - game.cameraPos.distance(e.pos) / 20f));
                }
                default -> {}
            }
            if (e.elite && game.random.nextFloat() < 0.15f)   // a faint crown for raised foes
                game.particles.burst(e.pos.x, e.pos.y + e.type.halfHeight * 0.6f, e.pos.z,
                        0f, 0.8f, 0f, 0.6f, 0.1f, 0xB080FF, FULL_SCALE, 0f, 1f);
        }
    }

    /** Per-tick telegraph effects: aim lines, rings and burrow mounds. */
    void tickBehaviorEffects() {
        // Banner rings and worm channels are drawn for every living one. Valkyrie beams and volva
        // runes appear only in the hover and raise states.
        for (Enemy e : game.enemies) {
            if (e.dead || !e.type.isAdvanced()) continue;
            switch (e.type) {
                case VALKYRIE -> {
                    if (e.state == VALKYRIE_HOVER) spawnValkyrieBeam(e);
                }
                case VOLVA -> {
                    if (e.state == VOLVA_RAISE) spawnVolvaRunes(e);
                }
                case BANNER -> spawnBannerRing(e);
                case WORM -> spawnWormChannel(e);
                default -> {}
            }
        }
    }

    /**
     * Draws a dashed line from the valkyrie to the nearest player, growing with the aim time,
     * and a ring on the ground there that tightens as the aim completes.
     */
    private void spawnValkyrieBeam(Enemy e) {
        // Picks the nearest player within 60 units. If none is that close but a live player
        // exists, it falls back to game.targeting.nearestPoint with scratchTarget.
        Game.TrackedEntity nearest = null;
        float nearestD2 = 60f * 60f;
        for (Game.TrackedEntity pl : game.players) {
            float d2 = pl.position().distanceSquared(e.pos);
            if (d2 < nearestD2) {
                nearestD2 = d2;
                nearest = pl;
            }
        }
        Vector3f to;
        if (nearest != null) to = nearest.position();
        else if (!game.hasLivePlayer()) return;
        else to = game.targeting.nearestPoint(scratchTarget);
        float progress = Math.min(1f, e.stateTime / VALKYRIE_AIM_TIME);
        float groundY = game.terrain.groundY(to.x, to.y, to.z) + 0.08f;
        final int BEAM_SEGS = 14;
        for (int s = 0; s < BEAM_SEGS; s++) {    // every other segment is drawn
            if (s % 2 == 1) continue;
            float t1 = (s + 1f) / BEAM_SEGS;
            // Only segments ending at or before progress are drawn. Example: at progress 0.5,
            // segments 0, 2, 4 and 6 are drawn (the last ends at 7/14), and segment 8 would end at
            // 9/14, so the loop stops.
            if (t1 > progress) break;
            float t0 = (float) s / BEAM_SEGS;
            game.shapes.beam(e.pos.x + (to.x - e.pos.x) * t0, e.pos.y + (to.y - 0.8f - e.pos.y) * t0, e.pos.z + (to.z - e.pos.z) * t0,
                    e.pos.x + (to.x - e.pos.x) * t1, e.pos.y + (to.y - 0.8f - e.pos.y) * t1, e.pos.z + (to.z - e.pos.z) * t1,
                    0.07f, 0.9f, 0.82f, 1.0f, FULL_SCALE);
        }
        // At progress 0 the radius is 2.9, shrinking to 1.4 at 1. Sixteen marks spaced π/8 apart
        // rotate with game.time.
        float rad = 1.4f + (1f - progress) * 1.5f;   // ring tightens as the aim completes
        for (int i = 0; i < 16; i++) {
            double angle = i * Math.PI / 8 + game.time;
            game.shapes.box(to.x + (float) Math.cos(angle) * rad, groundY, to.z + (float) Math.sin(angle) * rad,
                    0.36f, 0.05f, 0.10f, (float) -angle, 0.85f, 0.75f, 1.0f, FULL_SCALE);
        }
    }

    /** Mounds trailing a burrowing worm, or a closing ring and dust while it rises. */
    private void spawnWormChannel(Enemy e) {
        // While burrowing, pos.y is ground minus WORM_DEPTH, so adding it back gives the surface.
        float surface = e.pos.y + WORM_DEPTH;
        if (e.state == WORM_BURROW) {
            for (int i = 0; i < 4; i++) {                // mounds trailing behind along the yaw
                float back = i * 0.55f, lift = (float) Math.abs(Math.sin(game.time * 7f + i)) * 0.12f;
                float ox = -(float) Math.sin(e.yaw), oz = (float) Math.cos(e.yaw);
                // The mounds shrink from 0.8 to 0.44 and trail 0.55 apart behind the yaw. A sine
                // of game.time makes each bob separately.
                float size = 0.8f - i * 0.12f;
                game.shapes.box(e.pos.x - ox * back, surface + size * 0.25f + lift - 0.05f, e.pos.z - oz * back,
                        size, size * 0.5f, size, e.yaw + i * 0.4f, 0.62f, 0.48f, 0.34f, 0f);
            }
        } else if (e.state == WORM_RISE) {
            float progress = Math.min(1f, e.stateTime / WORM_RISE_TIME);
            // The warning ring closes from 2.6 to 2.0 and grows brighter and more opaque as the
            // rise completes. Alternate marks are pushed out 0.25 and in 0.10.
            float rad = 2.6f - progress * 0.6f;
            for (int i = 0; i < 20; i++) {
                double angle = i * Math.PI / 10;
                float jitter = (i % 2 == 0 ? 0.25f : -0.10f);
                game.shapes.box(e.pos.x + (float) Math.cos(angle) * (rad + jitter), surface + 0.06f,
                        e.pos.z + (float) Math.sin(angle) * (rad + jitter),
                        0.5f, 0.07f, 0.12f, (float) -angle,
                        0.95f, 0.55f + 0.30f * progress, 0.25f, 0.4f + 0.6f * progress);
            }
            for (int i = 0; i < 6; i++) {
                double angle = i * Math.PI / 3 + e.serialId;
                float wander = (0.4f + progress) * 1.6f;
                game.shapes.box(e.pos.x + (float) Math.cos(angle) * wander * 0.5f, surface + 0.07f, e.pos.z + (float) Math.sin(angle) * wander * 0.5f,
                        wander, 0.06f, 0.08f, (float) -angle, 0.35f, 0.24f, 0.16f, 0.2f * progress);
            }
        }
    }

    /** Two counter-spinning rune rings and a column of light above the Volva's hand. */
    private void spawnVolvaRunes(Enemy e) {
        float ground = e.pos.y - e.type.halfHeight + 0.08f;
        // Both rings grow to full size over the first 0.4 s of the raise. The inner ring has 10
        // runes spinning forward; the outer has 16 spinning at -0.7.
        float progress = Math.min(1f, e.stateTime / 0.4f);
        for (int ring = 0; ring < 2; ring++) {
            float rad = (ring == 0 ? 1.4f : 2.3f) * progress;
            float spin = ring == 0 ? 1f : -0.7f;
            int runes = ring == 0 ? 10 : 16;
            for (int i = 0; i < runes; i++) {
                double angle = game.time * spin + i * Math.PI * 2 / runes;
                game.shapes.box(e.pos.x + (float) Math.cos(angle) * rad, ground, e.pos.z + (float) Math.sin(angle) * rad,
                        0.28f, 0.05f, i % 3 == 0 ? 0.22f : 0.10f, (float) -angle,
                        ring == 0 ? 0.70f : 0.48f, ring == 0 ? 0.50f : FULL_SCALE, FULL_SCALE, FULL_SCALE);
            }
        }
        // The hand position is written into scratchDir, overwriting it.
        Vector3f hand = CreatureBrain.offsetFromCreature(e, 0.45f, 1.7f, 0.5f, scratchDir);
        game.shapes.box(hand.x, hand.y + 1.2f, hand.z, 0.12f, 2.4f * progress, 0.12f, game.time, 0.75f, 0.55f, FULL_SCALE, FULL_SCALE);
    }

    /** The banner's dashed rally ring, plus an expanding ring early in its cry. */
    private void spawnBannerRing(Enemy e) {
        // 48 slots with every third skipped leave 32 dashes, rotating at 0.25 rad/s.
        float ground = game.terrain.groundY(e.pos.x, e.pos.y, e.pos.z) + 0.07f;
        final int RING_SEGS = 48;
        for (int i = 0; i < RING_SEGS; i++) {    // every third segment is left out
            if (i % 3 == 2) continue;
            double angle = game.time * 0.25f + i * Math.PI * 2 / RING_SEGS;
            game.shapes.box(e.pos.x + (float) Math.cos(angle) * BANNER_RING_RADIUS, ground, e.pos.z + (float) Math.sin(angle) * BANNER_RING_RADIUS,
                    0.9f, 0.05f, 0.14f, (float) -angle, 1.0f, 0.8f, 0.3f, 0.6f);
        }
        if (e.state == BANNER_CRY && e.stateTime < 0.8f) {
            // During the first 0.8 s of the cry, a ring expands from 1.5 to 13.5 while its marks
            // thin from 0.8 to 0.1 wide.
            float progress = e.stateTime / 0.8f, rad = 1.5f + progress * BANNER_RING_RADIUS;
            for (int i = 0; i < 40; i++) {   // expanding ring
                double angle = i * Math.PI * 2 / 40;
                game.shapes.box(e.pos.x + (float) Math.cos(angle) * rad, ground + 0.05f, e.pos.z + (float) Math.sin(angle) * rad,
                        0.7f * (1f - progress) + 0.1f, 0.1f, 0.25f, (float) -angle, 1.0f, 0.85f, 0.3f, FULL_SCALE);
            }
        }
    }

    /** Pose pitch offset for the current AI state. */
    static float animationOffset(Enemy e) {
        // Ramped entries ease in from zero over a fixed time: 0.15 s for the shriek, 0.3 s for the
        // windup, 0.5 s for the cry start. The swing bobs through three half-sine peaks over
        // HUSKARL_SWING_TIME, one per blow.
        float t = e.stateTime;
        return switch (e.state) {
            case RUNNER_RUN -> -1.2f;
            case RUNNER_SHRIEK -> 0.35f * Math.min(FULL_SCALE, t / 0.15f);
            case RUNNER_LUNGE -> 0.25f;
            case HUSKARL_GUARD -> 0.10f;
            case HUSKARL_WINDUP -> -0.15f * Math.min(FULL_SCALE, t / 0.3f);
            case HUSKARL_SWING -> 0.2f * (float) Math.abs(Math.sin(t / HUSKARL_SWING_TIME * Math.PI * 3));
            case HUSKARL_DASH -> 0.30f;
            case VOLVA_RAISE -> -0.18f;
            case BANNER_CRY_START -> 0.25f * Math.min(FULL_SCALE, t / 0.5f);
            case BANNER_CRY -> -0.2f;
            case BANNER_ROAR -> -0.15f;
            case BANNER_ROAR_RECOVER -> 0.2f;
            default -> 0f;
        };
    }
}
