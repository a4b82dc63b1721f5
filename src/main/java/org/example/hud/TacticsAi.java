package org.example.hud;

import java.util.Locale;

import org.example.pathing.AgentState;
import org.joml.Vector3f;

/**
 * Enemy tactics: feeds the squad and cover planners, runs the snap dodge, picks actions,
 * drives movement toward the chosen destination and keeps decision counters.
 *
 * @see Game
 */
final class TacticsAi {
    final Game game;

    /** Squad slot assignment and cover steering. */
    final org.example.pathing.SquadAssigner movement = new org.example.pathing.SquadAssigner();
    final org.example.pathing.Steering cover = new org.example.pathing.Steering();
    /** Pre-allocated; fields are reset per query to avoid per-enemy allocations in the hot path. */
    private final org.example.pathing.ActionPicker.Snapshot decisionInput = new org.example.pathing.ActionPicker.Snapshot();

    /** Packed parallel planes for the pull planner: handle and position. */
    private int[] slots = new int[8];
    private float[] positions = new float[16];
    /** Ultimate-effect circles (x, z, radius) used as avoidance zones. */
    private final float[] obstacles = new float[16 * 3];
    private int obstacleCount;

    /** Decision counts per action, reset by summary(). */
    private final int[] decisionCounts = new int[9];
    /** Dodges and callouts since the last summary. */
    private int dodgeCount, calloutCount;

    TacticsAi(Game game) {
        this.game = game;
    }

    /** Hands the pull planner this frame's slots and obstacles and runs the snap dodge. */
    void planFrame(float dt) {
        cover.reset();

        // Snapshot the AI view into the pull planner's parallel arrays.
        int size = game.players.size();
        // Grows only, never shrinks, to twice the tracked count so small increases don't
        // reallocate. Old contents can be dropped because every used slot is rewritten below.
        if (slots.length < size) {
            slots = new int[size * 2];
            positions = new float[size * 4];
        }
        for (int i = 0; i < size; i++) {
            Game.TrackedEntity entry = game.players.get(i);
            slots[i] = entry.handle();
            // Positions interleave x and z, so entry i sits at 2i and 2i+1. For example, entry 3
            // uses positions[6] and positions[7].
            positions[i * 2] = entry.position().x;
            positions[i * 2 + 1] = entry.position().z;
        }
        movement.assignSlots(game.enemies, slots, positions, size, dt);

        // Young ultimate effects become avoidance zones.
        obstacleCount = 0;
        for (UltimateController.OrbitalStrike effect : game.ultimate.strikes) {
            // Capacity is obstacles.length / 3 = 16 circles, and any effects past that are
            // ignored. Effects aged 4.6 s or more stop counting, and every zone gets the fixed
            // radius 11.5.
            if (effect.age < 4.6f && obstacleCount < obstacles.length / 3) {
                obstacles[obstacleCount * 3] = effect.pos.x;
                obstacles[obstacleCount * 3 + 1] = effect.pos.z;
                obstacles[obstacleCount * 3 + 2] = 11.5f;
                obstacleCount++;
            }
        }

        // Snap dodge for living, grounded, unstunned enemies, spread over six frames.
        EnemyAi enemyAi = game.enemyAi;
        for (Enemy enemy : game.enemies) {
            // Only living, grounded enemies with no hit stun and no air ticks take part.
            if (enemy.dead || !enemy.type.ground || enemy.hitStun != 0 || enemy.airTicks != 0) continue;
            AgentState agent = enemy.agent;
            if (agent.hitCount == 0 && !agent.tracking && agent.elapsed < 2.0f) {
                org.example.pathing.SquadAssigner.assignLeader(enemy, game.enemies);
            }
            // Each enemy is processed once every six frames, staggered by serialId. For example,
            // serialId 4 runs on frames 2, 8 and 14.
            if ((game.frameCount + enemy.serialId) % 6 != 0) continue;
            // A false result means no dodge this frame.
            if (!org.example.pathing.Avoidance.steerAway(enemy, game.crowd, obstacles, obstacleCount)) continue;
            // Feet height: centre minus half height, used as the base of the collision probes.
            float floorY = enemy.position.y - enemy.type.halfHeight;
            // A blocked dodge swaps to the mirrored side step; if that is blocked too, the dodge is cancelled.
            if (enemyAi.navBuilder != null && enemyAi.navBuilder.collider.isBlocked(
                    enemy.position.x, floorY, enemy.position.z, agent.pathTimer, agent.aimX, 1.8f)) {
                if (!enemyAi.navBuilder.collider.isBlocked(enemy.position.x, floorY, enemy.position.z,
                        -agent.pathTimer, -agent.aimX, 1.8f)) {
                    // The mirrored step negates both components together so the pair stays
                    // consistent.
                    agent.pathTimer = -agent.pathTimer;
                    agent.aimX = -agent.aimX;
                } else {
                    // Zeroing attackTime cancels the dodge, and skipping ahead keeps it out of
                    // dodgeCount.
                    agent.attackTime = 0;
                    continue;
                }
            }
            if (agent.attackTime > 0) {
                dodgeCount++;
                // A pending launch lifts the enemy off the ground.
                if (enemy.pendingLaunch) {
                    // Math.max keeps any stronger upward velocity that is already set.
                    enemy.velocity.y = Math.max(enemy.velocity.y, 5.5f);
                    enemy.pendingLaunch = false;
                }
                // Taken after the launch so the recorded velocity includes the lift.
                enemy.lastVelocity.set(enemy.velocity);
            }
        }
    }

    /** Applies a movement target, or lets the current blend age when not moving. */
    void applyMovement(Enemy enemy, boolean moving, Vector3f target) {
        AgentState agent = enemy.agent;
        if (moving) {
            // Evaluated before teleportTo so it reflects the target state from before this move.
            boolean immediate = !agent.hasTarget || agent.blend > 2.0f;
            // Lowered by 1.6, the same offset tryCharge applies to the goal height.
            agent.teleportTo(target.x, target.y - 1.6f, target.z);
            // New or stale targets are called out to nearby allies.
            if (immediate) {
                org.example.pathing.SquadAssigner.issueOrderNearby(
                        enemy, game.enemies, agent.posX, agent.posY, agent.posZ);
                calloutCount++;
            }
        } else {
            agent.snapped = false;
            // The blend keeps aging while idle. Once past 2.0, the next move counts as immediate
            // and triggers a callout.
            agent.blend += game.frameDelta;
        }
    }

    /** Each archetype's stand-off radius, jittered per grunt so a group doesn't sit clumped. */
    static float attackRange(Enemy enemy) {
        return switch (enemy.type) {
            // Grunts get 9.0, 10.6 or 12.2 depending on serialId % 3.
            case GRUNT -> 9.0f + (enemy.serialId % 3) * 1.6f;
            case CHARGER -> 9.0f;
            case LEADER -> 15.0f;
            case HEALER -> 20.0f;
            case BUILDER -> 13.0f;
            default -> 6.0f;
        };
    }

    /** Utility decision: builds the situation snapshot, queries the picker, and applies the chosen action. */
    void decide(Enemy enemy, EnemyAi.MoveState move) {
        AgentState agent = enemy.agent;
        if (agent.cooldown > 0) return;
        float cooldown = 0.25f;
        // Adding instead of assigning keeps the overshoot, so a cooldown of -0.05 becomes 0.20 and
        // the cadence holds.
        agent.cooldown += cooldown;
        // If a long stall left the cooldown at -0.25 or lower, it restarts at the full 0.25 so
        // decisions don't fire back to back.
        if (agent.cooldown <= 0) agent.cooldown = cooldown;

        // Reused across calls. The fields below are overwritten before each query.
        org.example.pathing.ActionPicker.Snapshot input = decisionInput;
        input.kind = org.example.pathing.SquadAssigner.roleIndex(enemy.type);
        input.healthRatio = enemy.health / enemy.maxHealth;
        input.distance = move.distance;
        input.speed = move.heightAboveTarget;
        input.isFleeing = move.hasSight;
        input.isLocked = !move.usesPath;
        // Below half health with a healer within 32.
        input.isArmored = input.healthRatio < 0.5f
                && org.example.pathing.Steering.findNearest(enemy, game.enemies, Enemy.Type.HEALER, 32.0f) != null;
        // Drop a focus target that is gone or dead.
        Enemy other = null;
        if (agent.hitCount != 0) other = org.example.pathing.Steering.findById(game.enemies, agent.hitCount);
        // A stale id is cleared here so later frames skip the lookup.
        if (agent.hitCount != 0 && (other == null || other.dead)) agent.hitCount = 0;
        input.isTargetable = other != null && !other.agent.tracking;
        input.isPanicked = agent.alert;
        // Fractional golden-ratio multiples give each enemy a fixed spread value in [0, 1). For
        // example, ids 1, 2 and 3 give about 0.618, 0.236 and 0.854.
        input.threat = (enemy.serialId * 0.618034f) % 1.0f;
        input.pressure = attackRange(enemy);

        // The final action is whatever chooseAction returns, given the picker's pick.
        byte action = game.creatureBrain.chooseAction(enemy,
                org.example.pathing.ActionPicker.pickAction(agent, input), move);
        agent.setState(action);
        // The action must be 0 to 8, matching the nine counters and the names in summary().
        decisionCounts[action]++;
        // Any action other than cover clears the alert flag and the attack count.
        if (action != 2) { agent.alert = false; agent.attackCount = 0; }
    }

    /** Movement and attack follow-through: close into attack range, circle on the flank, settle. */
    boolean tryCharge(Enemy enemy, EnemyAi.MoveState move, float dt) {
        AgentState agent = enemy.agent;
        // States 0 and 8 are never handled here, and the caller gets false.
        if (agent.state == 0 || agent.state == 8) return false;

        EnemyAi enemyAi = game.enemyAi;
        float pressure = attackRange(enemy);
        float gx = move.targetPos.x, gy = move.targetPos.y - 1.6f, gz = move.targetPos.z;
        // Ask the cover planner for a destination.
        if (!cover.planAction(enemy, game.enemies, enemyAi.navBuilder, enemyAi.walkQuery,
                gx, gy, gz, pressure, dt)) {
            return false;
        }
        // In states 1 and 7 the destination may swing at most 1.2 rad away from the held bearing.
        float staged = cover.targetX, stagedZ = cover.targetZ;
        // hitTimer is read as the held bearing around the goal.
        boolean handle = agent.state == 1 || agent.state == 7;
        if (handle) {
            float toX = enemy.position.x - gx, toZ = enemy.position.z - gz;
            float bearing = (float) Math.atan2(toZ, toX);
            // IEEEremainder wraps the difference into [-π, π]. For example, hitTimer 0 with
            // bearing 2.0 gives an arc of -2.0, which clamps to a held angle of 0.8.
            float arc = (float) Math.IEEEremainder(agent.hitTimer - bearing, Math.PI * 2);
            if (Math.abs(arc) > 1.2f) {
                float held = bearing + Math.signum(arc) * 1.2f;
                // The planner's distance from the goal is kept; only the angle moves.
                float radius = (float) Math.hypot(staged - gx, stagedZ - gz);
                staged = gx + (float) Math.cos(held) * radius;
                stagedZ = gz + (float) Math.sin(held) * radius;
            }
        }
        float toTargetX = staged - enemy.position.x;
        float toTargetZ = stagedZ - enemy.position.z;
        float horizontal = (float) Math.sqrt(toTargetX * toTargetX + toTargetZ * toTargetZ);
        boolean strike = horizontal > 18.0f && move.mode == 1
                && agent.state != 6 && agent.state != 3
                && agent.state != 5;
        // Far targets in mode 1 are left to the caller unless the state is 3, 5 or 6.
        if (strike) return false;

        // In range or already there: hold position.
        if (cover.inRange || horizontal < 0.3f) {
            move.forwardSpeed = 0;
            move.sideSpeed = 0;
            move.holdPosition = true;
            return true;
        }
        // horizontal is at least 0.3 here, so the division is safe.
        float nx = toTargetX / horizontal, nz = toTargetZ / horizontal;
        // Blocked ahead: mode 1 gives up unless fleeing or retreating, everyone else holds.
        if (enemyAi.navBuilder != null && enemyAi.navBuilder.collider.isBlocked(
                enemy.position.x, move.feetY, enemy.position.z, nx, nz, 1.6f)) {
            if (move.mode == 1 && agent.state != 6 && agent.state != 3) {
                return false;
            }
            move.forwardSpeed = 0;
            move.sideSpeed = 0;
            move.holdPosition = true;
            return true;
        }
        // Probes 0.8 ahead at 1.40 above the position.
        if (enemyAi.overlapsSolid(enemy, enemy.position.x + nx * 0.8f,
                enemy.position.y + 1.40f, enemy.position.z + nz * 0.8f)) {
            // Stepping into a solid: fleeing or retreating enemies drop back to state 0.
            if (agent.state == 6 || agent.state == 3) {
                agent.setState((byte) 0);
            }
            return false;
        }
        move.dirX = nx; move.dirZ = nz;
        // Chargers always use 7.0 rather than their type speed.
        float speed = enemy.type == Enemy.Type.CHARGER ? 7.0f : enemy.type.speed;
        move.forwardSpeed = speed * cover.speedScale * (agent.isStunned() ? 1.2f : 1.0f);
        // Slows down close in: at 1.0 the factor is 0.7, and it reaches 1.0 at the 2.0 cut-off so
        // speed doesn't jump.
        if (horizontal < 2.0f) move.forwardSpeed *= 0.4f + 0.3f * horizontal;
        move.sideSpeed = 0;
        // Face the walking direction when the planner holds it or there is no sight.
        if (cover.holding || !move.hasSight) {
            // The yaw is 0 when walking along +z.
            move.yawOverride = (float) Math.atan2(-nx, nz);
        }
        return true;
    }

    /** Mirrors the agent's state and flags onto the enemy. */
    void syncState(Enemy enemy) {
        AgentState agent = enemy.agent;
        enemy.prevState = agent.state;
        enemy.prevStunned = agent.isStunned();
        // When stunned, knockback is never flagged; stun takes precedence.
        enemy.prevKnockedBack = agent.isKnockedBack() && !enemy.prevStunned;
    }

    /** Builds the decision summary line and resets this class's own counters. */
    String summary() {
        StringBuilder line = new StringBuilder("decided");
        String[] names = {"attack", "ring", "cover", "retreat", "search", "rally", "flee", "support", "build"};
        // Index i is the action byte, so the names must stay in decision order. Each count is
        // cleared once it is written.
        for (int i = 0; i < 9; i++) {
            line.append(' ').append(names[i]).append(' ').append(decisionCounts[i]);
            decisionCounts[i] = 0;
        }
        line.append(String.format(Locale.ROOT,
                "  tokens %d ring %d  cover %d/%d  dodges %d callouts %d",
                movement.assignedCount, movement.slotCount,
                cover.pathHits, cover.pathQueries, dodgeCount, calloutCount));
        // CreatureBrain counters are only read here, never reset.
        calloutCount = 0; dodgeCount = 0;
        CreatureBrain creatureBrain = game.creatureBrain;
        line.append(String.format(Locale.ROOT,
                "  | throws goblin %d rock %d, slams %d, horns %d, heals %d, ramp blocks %d, dug free %d, shield blocks %d",
                creatureBrain.grabThrows, creatureBrain.rocksThrown, creatureBrain.stompCount, creatureBrain.hornCount,
                creatureBrain.healCount, creatureBrain.rampBlocks, creatureBrain.buildCount, creatureBrain.dustTicks));
        return line.toString();
    }
}
