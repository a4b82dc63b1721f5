/*
 * Runs an automated kill test when the system property is set. From startTick, tick spawns enemies
 * in front of the player every interval frames and shoots at them two frames later, rotating
 * through enemy types. targets carries the spawned enemies from spawnTargets to fireAtTargets.
 */
package org.example.hud;

import java.util.Locale;

import org.joml.Vector3f;

final class KillBench {

    private static final String KILL_BENCH_PROP = System.getProperty("cragnarok.killBench");
    /**
     * With the property absent, startTick is −1, which disables tick entirely.
     */
    private static final int startTick  = Integer.parseInt((KILL_BENCH_PROP == null ? "-1" : KILL_BENCH_PROP).split(",")[0].trim());
    private static final int interval   = (KILL_BENCH_PROP != null && KILL_BENCH_PROP.split(",").length > 1) ? Integer.parseInt(KILL_BENCH_PROP.split(",")[1].trim()) : 30;
    /**
     * The flags match the words anywhere in the property, so "600,45,head,multi" starts at frame
     * 600, fires every 45 frames, spawns three targets and kills on hit.
     */
    private static final boolean headshot  = KILL_BENCH_PROP != null && KILL_BENCH_PROP.contains("head");
    private static final boolean multiMode = KILL_BENCH_PROP != null && KILL_BENCH_PROP.contains("multi");
    private static final boolean rocketMode = KILL_BENCH_PROP != null && KILL_BENCH_PROP.contains("rocket");

    private final Game game;
    private final Enemy[] targets = new Enemy[3];
    private int spawnCount;

    KillBench(Game game) { this.game = game; }

    void tick() {
        // Runs only while the game is PLAYING.
        if (startTick < 0 || game.frameCount < startTick || game.state != Game.GameState.PLAYING) return;
        int cycleFrame = (game.frameCount - startTick);
        if (cycleFrame % interval == 0) spawnTargets();
        // Firing two frames after spawning gives the targets two ticks in the game's enemy list
        // before they are shot.
        if (cycleFrame % interval == 2) fireAtTargets();
    }

    private void spawnTargets() {
        Enemy.Type[] types = Enemy.Type.values();
        // Horizontal forward and right vectors derived from the player's yaw.
        Vector3f forward = new Vector3f((float) Math.sin(game.player.yaw), 0f, -(float) Math.cos(game.player.yaw));
        Vector3f right   = new Vector3f((float) Math.cos(game.player.yaw), 0f, (float) Math.sin(game.player.yaw));
        int count = multiMode ? 3 : 1;
        for (int i = 0; i < count; i++) {
            // Types rotate per round; in multi mode round 2 uses types 6, 7 and 8, each taken
            // modulo the type count.
            Enemy.Type type = types[(spawnCount * count + i) % types.length];
            // Spawn points lie 12 units ahead; in multi mode they are offset −3, 0 and +3 units to
            // the side.
            Vector3f spawnPos = new Vector3f(game.playerPos).fma(12f, forward).fma((i - (count - 1) / 2f) * 3f, right);
            float groundY = game.terrain.groundAt(spawnPos.x, game.playerPos.y + 2f, spawnPos.z);
            // A ground height below −100 counts as no ground, so the spawn falls back to 1.6 below
            // the player's position.
            if (groundY < -100) groundY = game.playerPos.y - 1.6f;
            // Ground types stand on the surface; other types start 3 units above it.
            Enemy enemy = new Enemy(type, spawnPos.x, groundY + (type.ground ? type.halfHeight + 0.05f : 3f), spawnPos.z, 0f);
            game.enemies.add(enemy);
            targets[i] = enemy;
        }
        spawnCount++;
    }

    private void fireAtTargets() {
        for (int i = 0; i < targets.length; i++) {
            Enemy enemy = targets[i];
            if (enemy == null) continue;
            // The slot is cleared before the dead check, so each spawned enemy is shot at most
            // once.
            targets[i] = null;
            if (enemy.dead) continue;
            // savedSlot and killOnHit are set only for this shot and restored right after it.
            game.savedSlot = game.currentSlot();
            game.lastHit = null;
            game.killOnHit = headshot;
            enemy.verticalSpeed = 0f;
            if (rocketMode) {
                game.weaponIndex = Game.Weapon.ROCKET.ordinal();
                game.prepareRocket();
                // The rocket aims 0.5 units below the enemy's position.
                game.aimDir.set(enemy.position).add(0f, -0.5f, 0f).sub(game.eyePos).normalize();
                game.weaponCtl.fireRockets(new Vector3f(game.eyePos), 1);
            } else {
                game.weaponIndex = Game.Weapon.RIFLE.ordinal();
                Vector3f aim = new Vector3f(enemy.position).sub(game.eyePos).normalize();
                // A hitscan aimed at the enemy's position with a range of 100000.
                game.weaponCtl.fireHitscan(new Vector3f(game.eyePos), aim, new Vector3f(game.eyePos), 100000f, 1.4f, 0f, false);
            }
            game.killOnHit = false;
            game.savedSlot = -1;
            if (HitchProfiler.LOG_ENABLED)
                System.out.printf(Locale.ROOT, "killBench frame %d: %s%s%n", game.frameCount, enemy.name, headshot ? " (head)" : "");
        }
    }
}
