package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.example.render.SparkField;

/**
 * The sandbox's enemy spawner: while waves are off and spawning is allowed it keeps a few
 * foes coming near the player, one group every few seconds; it holds the sandbox's foes still
 * while their AI is switched off and marks them in the world.
 */
final class SandboxEnemies {
    /** Seconds between two organic groups, and the most organic foes alive at once. */
    static final float SPAWN_INTERVAL = 4f;
    static final int MAX_ALIVE = 6;
    /** The foes the organic spawning picks from, in turn. */
    static final Enemy.Type[] TYPES = {Enemy.Type.GRUNT, Enemy.Type.CHARGER, Enemy.Type.GRUNT, Enemy.Type.BRUTE};

    private final Sandbox sandbox;
    /** The foes this spawner brought in. */
    private final List<Enemy> spawned = new ArrayList<>();
    private float timer;
    private int next;

    SandboxEnemies(Sandbox sandbox) {
        this.sandbox = sandbox;
    }

    /** Removes the foes this spawner brought in and starts the spawn timer again. */
    void reset() {
        for (Enemy enemy : spawned) enemy.removed = true;
        sandbox.game.enemies.removeAll(spawned);
        spawned.clear();
        timer = SPAWN_INTERVAL;
        next = 0;
    }

    void update(float dt) {
        spawned.removeIf(enemy -> enemy.removed || enemy.dead);
        if (!sandbox.isNormalSpawning() || !sandbox.canSpawnEnemies()) return;
        if ((timer -= dt) > 0f || spawned.size() >= MAX_ALIVE) return;
        timer = SPAWN_INTERVAL;
        List<Enemy.Type> group = new ArrayList<>();
        for (int i = 0; i < Math.max(1, sandbox.spawnCount) && spawned.size() + group.size() < MAX_ALIVE; i++)
            group.add(TYPES[next++ % TYPES.length]);
        spawned.addAll(sandbox.game.spawns.spawnGroup(sandbox.game.spawns.randomPoint(10f), group));
    }

    /** Holds a foe where it stands while the sandbox's AI switch is off. */
    void updateEnemy(Enemy enemy, float dt, float bodyY, boolean grounded) {
        enemy.frozen = !sandbox.aiEnabled;
        if (enemy.frozen) {
            enemy.velocity.set(0f, grounded ? 0f : enemy.velocity.y, 0f);
        }
    }

    /** A faint glow over each foe this spawner brought in, so they stand apart from the map's own. */
    void render() {
        for (Enemy enemy : spawned)
            if (!enemy.removed && !enemy.dead)
                SparkField.queueTintedPoint(enemy.position.x, enemy.position.y + 2.2f, enemy.position.z, 2.5f, 0x9AD0FF, 0.8f);
    }
}
