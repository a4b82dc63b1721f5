package org.example.pathing;

import java.util.Arrays;
import java.util.List;

import org.example.hud.Enemy;

/** Per tick it answers: who holds a marching slot, and where on the ring
 * around its target each other enemy stands.
 */
public final class SquadAssigner {
    /** Base number of marching slots per target. */
    public static final int GROUP_SLOTS = 4;
    /** Most extra slots per target, one per stunned candidate. */
    public static final int LEADER_SLOTS = 3;
    /** Range within which a leader is assigned to an enemy. */
    public static final float SEEK_RANGE = 30f;
    /** Range of {@link #alertNearby}. */
    public static final float ENGAGE_RANGE = 34f;
    /** Timer set by {@link #alertNearby}, and base timer set by {@link #disperseNearby}. */
    public static final float SPREAD_RADIUS = 9f, SPACING = 3.5f;
    /** Range of {@link #disperseNearby}. */
    public static final float CHARGE_RANGE = 32f;
    /** Range of {@link #issueOrderNearby}. */
    public static final float HOLD_RANGE = 22f;

    private float cooldown;
    private Enemy[] members = new Enemy[64];
    private float[] priorities = new float[64];
    /** Members in marching slots after the last assignment. */
    public int assignedCount;
    /** Members placed on rings after the last assignment. */
    public int slotCount;

    /** Role row into the group table. */
    public static int roleIndex(Enemy.Type role) {
        return switch (role) {
            case CHARGER -> 0;
            // Types not listed, GRUNT among them, map to 1; where default sits doesn't change
            // matching.
            default -> 1;
            case TROLL, SHIELD -> 2;  // never placed on a ring
            case LEADER, HEALER -> 3;
            case BUILDER -> 4;
        };
    }

    /** True for the frontline roles that can take a marching slot. */
    static boolean isFrontline(Enemy.Type role) {
        return role == Enemy.Type.GRUNT || role == Enemy.Type.CHARGER;
    }

    /**
     * Give the nearest frontline enemies of each target a marching slot and
     * spread the other enemies of that target evenly on a ring around it. Runs
     * at most every 250 ms ({@link #cooldown}).
     *
     * @param positions {@code (x, z)} pairs parallel to {@code targetIds}
     */
    public void assignSlots(List<Enemy> enemies, int[] targetIds,
                                   float[] positions, int threatCount,
                                   float dt) {
        cooldown -= dt;
        if (cooldown > 0) return;
        // Adding the period keeps a steady cadence. After a frame longer than the period, e.g. dt
        // = 1 leaving -0.75, it restarts at 0.25 rather than firing every tick to catch up.
        cooldown += 0.25f;
        if (cooldown <= 0) cooldown = 0.25f;
        // Grown to twice the list size. Old contents are dropped, since every refresh rebuilds
        // them.
        if (members.length < enemies.size()) {
            members = new Enemy[enemies.size() * 2];
            priorities = new float[enemies.size() * 2];
        }
        // Full rebuild each refresh.
        slotCount = 0;
        assignedCount = 0;
        // Everyone loses the slot first, so enemies that no longer qualify end up unslotted.
        for (Enemy e : enemies) e.squad.grounded = false;

        for (int t = 0; t < threatCount; t++) {
            int targetId = targetIds[t];
            float tx = positions[t * 2], tz = positions[t * 2 + 1];

            // Frontline candidates for this target, ranked by distance; the
            // serial id breaks ties.
            int count = 0;
            int inCombat = 0;
            for (Enemy e : enemies) {
                if (e.removed || e.targetId != targetId
                        || !e.type.ground
                        || !isFrontline(e.type)
                        || e.busyTicks != 0
                        || e.squad.isKnockedBack()) continue;
                // Members that held a slot last time rank 4 blocks closer, so
                // slots don't swap back and forth between refreshes.
                float distance = (float) Math.hypot(e.position.x - tx, e.position.z - tz)
                        - (e.wasGrounded ? 4 : 0);
                members[count] = e;
                // The id term only orders equal distances: serial 100 adds 0.001 blocks.
                priorities[count++] = distance + e.serialId * 1e-5f;
                if (e.squad.isStunned()) inCombat++;
            }
            insertionSort(count);
            // Each stunned candidate adds a slot, up to 3 extra: 5 stunned candidates give 4 + 3 =
            // 7 slots.
            int slotsForTarget = GROUP_SLOTS + Math.min(LEADER_SLOTS, inCombat);
            for (int i = 0; i < count && i < slotsForTarget; i++) {
                members[i].squad.grounded = true;
                assignedCount++;
            }
            // Angular slots for the rest, so they spread around the target
            // instead of queueing on one spot (priorities reused as angles).
            int n = 0;
            for (Enemy e : enemies) {
                // Any ground type except roleIndex 2 (TROLL, SHIELD) joins the ring once it lacks
                // a slot, not only frontline types.
                if (e.removed || e.targetId != targetId
                        || !e.type.ground
                        || e.squad.grounded
                        || e.busyTicks != 0
                        || roleIndex(e.type) == 2) continue;
                members[n] = e;
                priorities[n++] = (float) Math.atan2(e.position.z - tz, e.position.x - tx)
                        + e.serialId * 1e-6f;
            }
            if (n == 0) continue;
            // Sorting by angle makes ring order follow the enemies' current angular order.
            insertionSort(n);
            // Rotate the evenly spaced ring to best fit the current angles.
            float step = (float) (Math.PI * 2 / n);
            double sx = 0, sy = 0;
            for (int i = 0; i < n; i++) {
                // This is the circular mean of each angle minus its slot's angle, the rotation
                // that best fits all enemies at once. With n = 4, step is 90 degrees.
                double a = priorities[i] - i * step;
                sx += Math.cos(a);
                sy += Math.sin(a);
            }
            float offset = (float) Math.atan2(sy, sx);
            // hitTimer receives the ring angle in radians. It is not wrapped, so values run from
            // about -π to 3π.
            for (int i = 0; i < n; i++)
                members[i].squad.hitTimer = offset + i * step;
            slotCount += n;
        }
        // Recorded only after all targets, so next refresh's 4-block bonus reflects this whole
        // assignment.
        for (Enemy e : enemies) e.wasGrounded = e.squad.grounded;
        // Don't retain dead references
        Arrays.fill(members, null);
    }

    /** Ascending insertion sort of parallel {@code members[0..n)} /
     * {@code priorities[0..n)} arrays. */
    private void insertionSort(int n) {
        for (int i = 1; i < n; i++) {
            float p = priorities[i];
            Enemy e = members[i];
            int j = i - 1;
            // Strict comparison keeps equal priorities in input order.
            while (j >= 0 && priorities[j] > p) {
                priorities[j + 1] = priorities[j];
                members[j + 1] = members[j];
                j--;
            }
            priorities[j + 1] = p;
            members[j + 1] = e;
        }
    }


    /** Assign the nearest live, untracked leader within 30 blocks to a ground
     * enemy that has none yet. */
    public static void assignLeader(Enemy e, List<Enemy> enemies) {
        // hitCount holds the leader's serial id; a nonzero value means a leader is already
        // assigned.
        if (e.squad.hitCount != 0 || e.type == Enemy.Type.LEADER || !e.type.ground) return;
        float best = 30f * 30f;
        for (Enemy l : enemies) {
            if (l.removed || l.type != Enemy.Type.LEADER || l.squad.tracking) continue;
            float d2 = l.position.distanceSquared(e.position);
            // Only a leader strictly nearer than 30 blocks wins; with no match, hitCount stays 0.
            if (d2 < best) {
                best = d2;
                e.squad.hitCount = l.serialId;
            }
        }
    }

    /** Alert all enemies within 34 blocks and return the number alerted. */
    public static int alertNearby(Enemy cause, List<Enemy> enemies) {
        int affected = 0;
        // The cause is within range of itself, so it is also alerted and counted.
        cause.squad.tracking = true;
        for (Enemy other : enemies) {
            // Inclusive range: an enemy exactly 34 blocks away is alerted.
            if (other.removed || other.position.distanceSquared(cause.position) > 34f * 34f) continue;
            other.squad.stunTimer = 9f;
            other.squad.knockbackTimer = 0;
            other.squad.tracking = true;
            // Others get a move order only when the cause has a target position.
            if (cause.squad.hasTarget)
                other.squad.moveTo(cause.squad.posX, cause.squad.posY, cause.squad.posZ);
            affected++;
        }
        return affected;
    }

    /** Disperse nearby enemies and return the number affected. */
    public static int disperseNearby(Enemy cause, List<Enemy> enemies) {
        int affected = 0;
        for (Enemy other : enemies) {
            // Stunned enemies are left alone unless they follow this cause. Unstunned ones in
            // range always disperse, whoever they follow.
            if (other.removed || other == cause
                    || other.type == Enemy.Type.TROLL
                    || other.position.distanceSquared(cause.position) > 32f * 32f
                    || (other.squad.hitCount != cause.serialId && other.squad.isStunned()))
                continue;
            // Precedence makes this 3.5 + (serialId % 5) * 0.2, so timers range from 3.5 to 4.3 in
            // 0.2 steps; serial 12 gives 3.9.
            other.squad.knockbackTimer = 3.5f + other.serialId % 5 * 0.2f;
            other.squad.stunTimer = 0;
            // Dropping the leader link lets assignLeader pick a new one.
            other.squad.hitCount = 0;
            affected++;
        }
        return affected;
    }

    /**
     * Order enemies with the same target as {@code cause} within 22 blocks of
     * it to move to {@code (px,py,pz)}.
     */
    public static void issueOrderNearby(Enemy cause, List<Enemy> enemies, float px, float py, float pz) {
        for (Enemy other : enemies) {
            // Only the cause's own target group is ordered; snapped enemies keep their movement.
            if (other == cause || other.removed || other.targetId != cause.targetId
                    || other.squad.snapped
                    || other.position.distanceSquared(cause.position) > 22f * 22f)
                continue;
            other.squad.moveTo(px, py, pz);
        }
    }
}
