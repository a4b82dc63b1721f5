package org.example.hud;

import java.util.Arrays;

import org.example.terrain.Layout;
import org.joml.Vector3f;

/**
 * A row of training dummies, one per entry of {@link #ENEMY_TYPES}. Dummies that die or
 * leave the world are put back, and every dummy keeps its own damage account.
 */
final class DummySpawner {

    /** The standing row. */
    static final Enemy.Type[] ENEMY_TYPES = {
        Enemy.Type.GRUNT, Enemy.Type.CHARGER, Enemy.Type.BRUTE,
        Enemy.Type.DRONE, Enemy.Type.GRUNT
    };

    /**
     * Entries at the same index in every per-dummy array below belong to the same slot of
     * ENEMY_TYPES.
     */
    static final float SPAWN_DELAY = 3f;

    /** Quiet time after which a new hit starts a fresh damage account. */
    static final float RESET_GAP = 5f;

    private final Sandbox sandbox;

    final Enemy[] dummies = new Enemy[ENEMY_TYPES.length];
    private final Vector3f[] spawnPositions = new Vector3f[ENEMY_TYPES.length];
    final float[] damageTotal = new float[ENEMY_TYPES.length];
    final float[] lastDamage = new float[ENEMY_TYPES.length];
    final float[] lastHitTime = new float[ENEMY_TYPES.length];
    final float[] windowStart = new float[ENEMY_TYPES.length];

    // Damage per quarter-second bucket: twelve buckets cover the last three seconds.
    private final float[][] damageBuckets = new float[ENEMY_TYPES.length][12];
    private final int[][] bucketIds = new int[ENEMY_TYPES.length][12];

    private float respawnTimer;

    DummySpawner(Sandbox sandbox) {
        this.sandbox = sandbox;
    }

    void reset() {
        Arrays.fill(dummies, null);
        Arrays.fill(damageTotal, 0f);
        Arrays.fill(lastDamage, 0f);
        // A far-past last hit means the first new hit starts a fresh account and the next reset
        // refills health.
        Arrays.fill(lastHitTime, -1000f);
        for (float[] bucket : damageBuckets) Arrays.fill(bucket, 0f);
        // A short first delay, so a cleared row comes back soon.
        respawnTimer = 0.2f;
    }

    /** Sandbox names: isDummy is contains, dummyCount is countAlive, update is tick. */
    boolean isDummy(Enemy enemy) { return contains(enemy); }

    int dummyCount() { return countAlive(); }

    void update(float dt) { tick(dt); }

    boolean contains(Enemy enemy) {
        for (Enemy d : dummies) if (d == enemy) return true;
        return false;
    }

    int countAlive() {
        int n = 0;
        for (Enemy e : dummies) if (e != null && !e.dead) n++;
        return n;
    }

    /** Which slot of the row this enemy is, or -1. */
    int indexOf(Enemy enemy) {
        for (int i = 0; i < dummies.length; i++) if (dummies[i] == enemy) return i;
        return -1;
    }

    /** Put a dummy back on its spot; its health refills only after a quiet moment. */
    void resetDummy(Enemy enemy) {
        int idx = indexOf(enemy);
        if (idx < 0) return;
        enemy.position.set(spawnPositions[idx]);
        enemy.yaw = (float) Math.PI;
        enemy.pitch = 0f;
        enemy.alerted = false;
        enemy.stunTimer = 0f;
        enemy.stagger = 5f;
        enemy.maxStagger = 5f;
        // Health is refilled only if the dummy has not been hit for more than 2.5 seconds.
        if (sandbox.game.time - lastHitTime[idx] > 2.5f) {
            enemy.health = enemy.maxHealth;
        }
    }

    /** Credit a hit to the dummy's running total. */
    void recordDamage(Enemy enemy, float amount) {
        int idx = indexOf(enemy);
        if (idx < 0) return;
        float now = sandbox.game.time;
        // a fresh poke after a quiet spell starts a fresh account, window included
        if (now - lastHitTime[idx] > RESET_GAP) {
            damageTotal[idx] = 0f;
            windowStart[idx] = now;
            Arrays.fill(damageBuckets[idx], 0f);
        }
        damageTotal[idx] += amount;
        lastDamage[idx] = amount;
        lastHitTime[idx] = now;
        // bucket the hit into the current quarter-second slot (stale slots cleared lazily)
        int bucket = (int) (now * 4f);
        int slot = Math.floorMod(bucket, damageBuckets[idx].length);
        if (bucketIds[idx][slot] != bucket) {
            bucketIds[idx][slot] = bucket;
            damageBuckets[idx][slot] = 0f;
        }
        damageBuckets[idx][slot] += amount;
        enemy.lastHitAt = enemy.clock;
    }

    /** Damage per second over the buckets still in the window, divided by the time since
     *  the account started (at least a quarter second, at most three seconds). */
    float recentDamage(int idx) {
        int nowBucket = (int) (sandbox.game.time * 4f);
        float sum = 0f;
        for (int i = 0; i < damageBuckets[idx].length; i++) {
            // Only buckets from the last 12 quarter-seconds count, including the current one.
            if (nowBucket - bucketIds[idx][i] < damageBuckets[idx].length
                    && nowBucket >= bucketIds[idx][i]) {
                sum += damageBuckets[idx][i];
            }
        }
        // An account started 1 second ago divides by 1, one started 0.1 seconds ago divides by
        // 0.25, and one started 10 seconds ago divides by 3.
        float window = Math.min(3f, Math.max(0.25f, sandbox.game.time - windowStart[idx]));
        return sum / window;
    }

    /** Puts back any dummy that is missing, dead or out of the world, after a short delay. */
    void tick(float dt) {
        // Only the side that runs the world spawns dummies.
        if (sandbox.game.isRemote()) return;

        boolean all = true;
        for (Enemy e : dummies) {
            if (e == null || e.dead || !sandbox.game.enemies.contains(e)) {
                all = false;
                break;
            }
        }
        if (all) return;

        respawnTimer -= dt;
        if (respawnTimer > 0) return;
        // After a respawn pass, the next pass waits 1.5 seconds.
        respawnTimer = 1.5f;

        Layout zone = sandbox.zoneMap;
        for (int i = 0; i < dummies.length; i++) {
            Enemy e = dummies[i];
            if (e != null && !e.dead && sandbox.game.enemies.contains(e)) continue;

            if (e != null) e.dead = true;   // it ends its old life in the world first
            Enemy.Type type = ENEMY_TYPES[i];
            float[] spot = zone.dummySpot(i);
            // non-ground types start higher up
            float spawnY = 20f + (type.ground ? type.halfHeight + 0.05f : 3.2f);
            spawnPositions[i] = new Vector3f(spot[0], spawnY, spot[1]);
            Enemy dummy = new Enemy(type, spot[0], spawnY, spot[1], 0f);
            dummy.yaw = (float) Math.PI;
            dummy.knockbackScale = 0.6f;
            dummies[i] = dummy;
            sandbox.game.enemies.add(dummy);
        }
        Sandbox.log("dummies up: " + countAlive());
    }

    // What the sandbox asks of the row

    /** The slot whose damage account the panel shows: the dummy hit last, else the first. */
    int selectedSlot() {
        int best = 0;
        for (int i = 1; i < lastHitTime.length; i++) if (lastHitTime[i] > lastHitTime[best]) best = i;
        return best;
    }

    /** A drained dummy does not die: with no health left it goes back on its spot. */
    void onDrained(Enemy enemy) {
        if (enemy.health <= 0f) {
            enemy.health = 0f;
            resetDummy(enemy);
        }
    }

    /** A dummy that fell out of the world is put back; after a quiet spell its health refills. */
    void simulate(Enemy enemy, float dt) {
        int idx = indexOf(enemy);
        if (idx < 0) return;
        if (enemy.position.y < -64f) resetDummy(enemy);
        if (sandbox.game.time - lastHitTime[idx] > RESET_GAP) enemy.health = enemy.maxHealth;
    }
}
