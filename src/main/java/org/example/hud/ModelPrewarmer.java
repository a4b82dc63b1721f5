package org.example.hud;

import org.example.cloth.Pose;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws every enemy, hero rig and weapon model once during loading so that their first
 * real use does not stall a frame, then waits a few seconds at most for the sounds.
 */
final class ModelPrewarmer {

    /** {@code -Dcragnarok.prewarm=false} turns prewarming off. */
    static final boolean ENABLED = !"false".equals(System.getProperty("cragnarok.prewarm"));

    private final Game game;

    ModelPrewarmer(Game game) {
        this.game = game;
    }

    void prewarm() {
        // Skipped when prewarming is switched off, in deterministic harness runs, or when no level
        // is loaded.
        if (!ENABLED || DevTestHarness.deterministic || game.level == null) return;

        final long t0 = System.nanoTime();
        // All models are drawn at one point 400 units below the level's centre.
        final Vector3f p = new Vector3f(game.level.centerX, -400, game.level.centerZ);

        // ---- 1. enemies: three draws of each type, then flush every batch
        for (Enemy.Type t : Enemy.Type.values()) {
            Enemy e = new Enemy(t, p.x, p.y, p.z, 0);
            // Each enemy type is drawn three times, then every batch is flushed before the next
            // type.
            for (int i = 0; i < 3; i++) game.bodyRenderer.renderEntity(e, 1f, 1f, 1f, 0f);
            game.blockBatch.drawScene(org.example.render.Camera.viewProj, p, true);
            game.outlines.drawOutlines(org.example.render.Camera.viewProj, p);
            game.glowBatch.drawTranslucent(org.example.render.Camera.viewProj, p);
            if (game.debrisRenderer != null) { game.particles.render(game.particleEmitter, game.debrisRenderer, p); game.debrisRenderer.render(org.example.render.Camera.viewProj, p); game.debrisRenderer.clear(); }
        }
        game.runPending();

        // ---- 2. hero rigs: four animated frames per hero
        Quaternionf face = new Quaternionf();
        Pose rp = new Pose();
        // Physics is off, and the state is reset before each step. Every one of the four frames
        // therefore starts from the same standing pose.
        rp.physical = false;
        for (Hero hero : Hero.ALL) {
            for (int i = 0; i < 4; i++) {
                rp.state.position.set(p);
                rp.state.velocity.zero();
                rp.state.yaw = 0;
                rp.state.grounded = true;
                rp.state.scale = 1f;
                rp.state.crouching = false;
                // Each frame advances by one 60 Hz step.
                rp.update(1f / 60f, game.bodyRenderer.getLightMap());
                game.robotPool.current().withHidden(i, 0L).renderWithTint(
                        rp, hero, Game.WHITE_TINT, Game.Weapon.RIFLE.color, false, 0f, 0f, 0f);
            }
            game.blockBatch.drawScene(org.example.render.Camera.viewProj, p, true);
        }
        game.runPending();

        // ---- 3. one draw per weapon
        for (Game.Weapon w : Game.Weapon.values()) game.weapons.animator.renderItem(w, p, face, 1f);
        game.blockBatch.drawScene(org.example.render.Camera.viewProj, p, true);

        // This time covers only the model, rig and weapon draws, not the sound wait below.
        long frameMs = (System.nanoTime() - t0) / 1_000_000;

        // ---- give the sounds up to three seconds to finish loading
        final long t1 = System.nanoTime();
        // Uploads keep being processed while waiting. The loop ends when sounds are ready, after 3
        // s, in quiet mode, or on interrupt.
        while (!DevTestHarness.quiet && !game.sounds.isReady()
                && (System.nanoTime() - t1) / 1_000_000_000.0 < 3.0) {
            game.runPending();
            try { Thread.sleep(15); } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see it.
                Thread.currentThread().interrupt();
                break;
            }
        }
        long soundMs = (System.nanoTime() - t1) / 1_000_000;

        System.out.printf(java.util.Locale.ROOT,
                "Prewarm: models and rigs in %d ms, sounds %s after %d ms%n",
                frameMs, game.sounds.isReady() ? "ready" : "not ready", soundMs);
    }
}
