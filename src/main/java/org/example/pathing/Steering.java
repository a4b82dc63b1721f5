/*
 * Per tick, planAction clears its outputs and switches on the agent's current action to set a
 * target point, a speed scale and a holding flag. The caller reads these fields after a true
 * return. Action 2 goes through chooseDestination, which caches a destination in the agent state.
 * That destination is preferably cover behind a free same-team SHIELD, or otherwise a point from
 * the pathfinder. Pathfinder queries are limited by a per-agent cooldown and by pathAttempts,
 * which only reset() clears.
 */
package org.example.pathing;

import java.util.List;

import org.example.hud.Enemy;

/**
 * Turns the current directive into a short-lived steering target.
 */
public final class Steering {
    /** Auto-repath budget before an enemy is forced to hold position. */
    public static final int   MAX_REPATHS         = 2;
    /** Search radius passed to the pathfinder when looking for a destination. */
    public static final float SEARCH_RADIUS       = 9f;
    public static final float CHASE_RANGE         = 14f;
    /** Period of the oscillating approach weave. */
    public static final float SWING_PERIOD        = 3.4f;
    public static final float ORBIT_SPACING       = 1.3f;

    // ---- steering targets emitted this tick ----
    public float   targetX, targetY, targetZ;
    /**
     * Speed multiplier for the target: 1 unless the action sets another value.
     */
    public float   speedScale;
    public boolean hasTarget;
    /**
     * True when the target is within 1.2 horizontal units, except for action 6.
     */
    public boolean inRange;
    /**
     * Set for actions 3, 4 and 6.
     */
    public boolean holding;

    // ---- path search counters ----
    public int     pathAttempts;
    /**
     * Counts findClearTarget calls and successes. Unlike pathAttempts, reset() does not clear
     * these counters.
     */
    public int     pathQueries;
    public int     pathHits;

    /**
     * Receives x, y, z from findClearTarget.
     */
    private final float[] scratch = new float[3];

    /**
     * Clears only the attempt budget, which allows another MAX_REPATHS queries.
     */
    public void reset() { pathAttempts = 0; }

    public boolean planAction(Enemy e, List<Enemy> enemies, Simulator sim,
                              PathPlanner pathPlanner, float playerX, float playerY,
                              float playerZ, float distance, float broadDt) {
        AgentState a = e.agent;
        holding = false;
        inRange = false;
        hasTarget = false;
        speedScale = 1f;
        // Bottom of the body: centre height minus half height.
        float footY = e.position.y - e.type.halfHeight;
        switch (a.action) {
            case 1, 7 -> {
                // Circle the player; action 7 keeps at least 16 units out.
                float r = a.action == 7 ? Math.max(distance, 16f) : distance;
                setTarget(playerX + (float) Math.cos(a.strafeAngle) * r, playerY,
                    playerZ + (float) Math.sin(a.strafeAngle) * r);
                speedScale = 0.85f;
            }
            case 2 -> {
                if (!chooseDestination(e, enemies, sim, pathPlanner, playerX, playerY, playerZ)) {
                    return false; // no destination
                }
                a.weaveTime += broadDt;
                // The weave offset applies only for the last 1.3 of each 3.4-unit cycle of
                // accumulated broadDt.
                if (a.weaveTime % SWING_PERIOD > 2.1000001f) {
                    // Weave laterally so approaches curve instead of charging straight.
                    float hx = playerX - a.destX;
                    float hz = playerZ - a.destZ;
                    float len = (float) Math.sqrt(hx * hx + hz * hz) + 1e-4f;
                    float side = ((e.serialId & 1) == 0) ? 1f : -1f;
                    // The offset is 2.2 × (0.8 toward the player plus one unit sideways). Example:
                    // with the player straight along +x from the destination, the target is dest +
                    // (1.76, 2.2·side) in x and z.
                    setTarget(a.destX + (hx / len * 0.8f - hz / len * side) * 2.2f, a.destY,
                        a.destZ + (hz / len * 0.8f + hx / len * side) * 2.2f);
                } else {
                    setTarget(a.destX, a.destY, a.destZ);
                }
                speedScale = 1.1f;
            }
            case 3 -> {
                // Looks for the nearest healer within 32 units; without one, the agent backs off 8
                // units from the player.
                Enemy healer = findNearest(e, enemies, Enemy.Type.HEALER, 32f);
                if (healer != null) {
                    setTarget(healer.position.x, healer.position.y - healer.type.halfHeight,
                        healer.position.z);
                } else {
                    retreatFrom(e, playerX, playerZ, 8f, footY);
                }
                holding = true;
            }
            case 4 -> {
                if (!a.hasTarget) {
                    return false; // squad anchor not resolved yet
                }
                float dsq = (a.anchorX - e.position.x) * (a.anchorX - e.position.x)
                    + (a.anchorZ - e.position.z) * (a.anchorZ - e.position.z);
                // 4 is 2 squared in the horizontal plane. Outside 2 units the agent walks straight
                // to the anchor; inside, it moves around it at radius 3, with an angle that
                // advances 1.3 rad per unit of actionTime, offset by serialId.
                if (dsq >= 4f) {
                    setTarget(a.anchorX, a.anchorY, a.anchorZ);
                } else {
                    // Spread the squad around the anchor at slot positions.
                    float slot = a.actionTime * 1.3f + e.serialId;
                    setTarget(a.anchorX + (float) Math.cos(slot) * 3f, a.anchorY,
                        a.anchorZ + (float) Math.sin(slot) * 3f);
                }
                speedScale = 0.7f;
                holding = true;
            }
            case 5 -> {
                Enemy ward = findById(enemies, a.wardId);
                if (ward != null && !ward.dead) {
                    // Angle by serialId, at radius 3.5 around the ward's feet.
                    float slot = e.serialId * 2.39996f;
                    setTarget(ward.position.x + (float) Math.cos(slot) * 3.5f,
                        ward.position.y - ward.type.halfHeight,
                        ward.position.z + (float) Math.sin(slot) * 3.5f);
                } else {
                    // A zero id makes findById return null at once on later ticks.
                    a.wardId = 0;    // ward gone
                    return false;
                }
            }
            case 6 -> {
                retreatFrom(e, playerX, playerZ, 10f, footY);
                speedScale = 1.15f;
                holding = true;
            }
            default -> {
                return false;
            }
        }
        float tx = targetX - e.position.x;
        float tz = targetZ - e.position.z;
        // 1.44 is 1.2 squared; the target's height is ignored.
        inRange = tx * tx + tz * tz < 1.44f && a.action != 6;
        return true;
    }

    private void setTarget(float x, float y, float z) {
        targetX = x; targetY = y; targetZ = z; hasTarget = true;
    }

    /**
     * Target lies dist units from e, directly away from (dx, dz), at footY. Within 0.1 units the
     * direction defaults to +x.
     */
    private void retreatFrom(Enemy e, float dx, float dz, float dist, float footY) {
        float rx = e.position.x - dx;
        float rz = e.position.z - dz;
        float len = (float) Math.sqrt(rx * rx + rz * rz);
        if (len < 0.1f) {
            rx = 1f;
            rz = 0f;
            len = 1f;
        }
        setTarget(e.position.x + rx / len * dist, footY, e.position.z + rz / len * dist);
    }

    /**
     * Picks or validates the approach destination: cover behind a free shield
     * of the same team when one is near, otherwise a point from the pathfinder
     * within the attempt budget.
     */
    private boolean chooseDestination(Enemy e, List<Enemy> enemies, Simulator sim,
                                      PathPlanner pathPlanner,
                                      float playerX, float playerY, float playerZ) {
        AgentState a = e.agent;
        if (a.shieldId != 0) {
            Enemy ward = findById(enemies, a.shieldId);
            if (ward != null && !ward.dead && ward.lockTimer == 0) {
                // Take cover behind the shield, on the side away from the player.
                float wx = ward.position.x - playerX;
                float wz = ward.position.z - playerZ;
                float wl = (float) Math.sqrt(wx * wx + wz * wz) + 1e-4f;
                // serialId % 3 - 1 gives -1, 0 or 1 for non-negative ids, so the lateral offset is
                // -0.9, 0 or 0.9.
                float spread = (e.serialId % 3 - 1) * 0.9f;
                // The cover point lies 2.2 units past the shield on the player-to-shield line.
                a.destX = ward.position.x + wx / wl * 2.2f - wz / wl * spread;
                a.destZ = ward.position.z + wz / wl * 2.2f + wx / wl * spread;
                a.destY = ward.position.y - ward.type.halfHeight;
                a.hasDestination = true;
                return true;
            }
            // Shield fell, died or is locked: fall back to own pathing.
            a.shieldId = 0;
            // Clearing both fields forces a fresh search below.
            a.hasDestination = false;
        }
        if (a.hasDestination) {
            return true;                     // holding current destination
        }
        // No search runs while the cooldown is positive or the budget is spent.
        if (a.repathCooldown > 0f || pathAttempts >= MAX_REPATHS) {
            return false;                    // budget-limited lock-and-hold
        }
        // Start the cooldown and spend an attempt.
        a.repathCooldown = 2.5f;
        // Look for the nearest free shield of the same team.
        float bestD = 196f;
        for (Enemy s : enemies) {
            if (s.dead || s.type != Enemy.Type.SHIELD
                    || s.team != e.team || s.lockTimer != 0) {
                continue;
            }
            float d = s.position.distanceSquared(e.position);
            if (d < bestD) {
                bestD = d;
                a.shieldId = s.serialId;
            }
        }
        if (a.shieldId != 0) {
            // Re-enters with shieldId set to compute the cover point for the shield just chosen.
            return chooseDestination(e, enemies, sim, pathPlanner, playerX, playerY, playerZ);
        }
        // Without a simulator no query is made and no attempt is spent.
        if (sim == null) {
            return false;
        }
        pathAttempts++;
        pathQueries++;
        if (!sim.pathfinder.findClearTarget(e.position.x,
                e.position.y - e.type.halfHeight, e.position.z,
                playerX, playerY, playerZ, SEARCH_RADIUS, pathPlanner, scratch)) {
            return false;
        }
        pathHits++;
        a.destX = scratch[0];
        a.destY = scratch[1];
        a.destZ = scratch[2];
        a.hasDestination = true;
        // Seeds the phase at 0 to 1.8 in steps of 0.3, by serialId % 7.
        a.weaveTime = (e.serialId % 7) * 0.3f;       // desynchronize weave phases
        return true;
    }

    public static Enemy findNearest(Enemy e, List<Enemy> enemies,
                                    Enemy.Type type, float range) {
        Enemy best = null;
        // Distances are compared squared. Strict < excludes a candidate exactly at range, and e
        // itself is skipped.
        float bestD = range * range;
        for (Enemy o : enemies) {
            if (o == e || o.dead || o.type != type) {
                continue;
            }
            float d = o.position.distanceSquared(e.position);
            if (d < bestD) {
                bestD = d;
                best = o;
            }
        }
        return best;
    }

    public static Enemy findById(List<Enemy> enemies, int id) {
        // Id 0 means none.
        if (id == 0) {
            return null;
        }
        for (Enemy o : enemies) {
            if (o.serialId == id) {
                return o;
            }
        }
        return null;
    }
}
