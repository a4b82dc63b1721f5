package org.example.hud;

import java.util.Locale;

import org.example.cloth.Pose;
import org.example.cloth.RopeSim;
import org.example.render.BlockBatchRenderer;
import org.example.render.EntityShadowMap;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL33;

/**
 * Entity shadows: renders posed entities into a separate batch and draws every caster into the
 * entity shadow map, with optional GPU and CPU timing.
 *
 * @see BlockBatchRenderer
 */
final class EntityShadowRenderer {
    /** Dev switch: when set, entity shadows are skipped. */
    static final boolean noShadows = Boolean.getBoolean("cragnarok.noEntityShadows");

    private final Game game;

    private EntityShadowMap shadowMap;
    private BlockBatchRenderer shadowTarget;
    private RobotRenderer shadowRenderer;

    EntityShadowRenderer(Game game) {
        this.game = game;
    }

    /**
     * Renders a posed entity and its weapon into the shadow batch and registers its rope, if any.
     */
    void render(Pose pose, Hero hero, int split, long race, int race0,
                Game.Weapon weapon, RopeSim rope, int all) {
        game.blockRenderer.markSplit(all);
        // Created on first use. shadowRenderer writes into shadowTarget, not the main batch.
        if (shadowTarget == null) {
            shadowTarget = new BlockBatchRenderer();
            shadowRenderer = new RobotRenderer(shadowTarget);
        }
        // slim applies only to this shadow draw and is switched back straight after.
        shadowRenderer.slim = true;
        shadowRenderer.withHidden(split, race).renderWithTint(
                pose, hero, Game.WHITE_TINT, race0, false, 0, 0, game.time);
        shadowRenderer.slim = false;
        BlockBatchRenderer savedRenderer = game.blockRenderer;
        // The weapon renderer draws into game.blockRenderer, so that is pointed at the shadow
        // batch for the call. The finally block restores it even if rendering throws.
        game.blockRenderer = shadowTarget;
        try {
            game.weaponRenderer.renderWeapon(pose, weapon);
        } finally {
            game.blockRenderer = savedRenderer;
        }
        if (rope != null) game.renderer().enqueue(rope);
    }

    /** Renders the entity shadow depth pass, timed when frame stats are on. */
    void renderShadows() {
        if (shadowMap == null) shadowMap = new EntityShadowMap();
        long t0 = DevTestHarness.frameStats ? System.nanoTime() : 0L;
        // Bracket the whole pass on the GPU timer when frame stats are on.
        if (DevTestHarness.frameStats) beginGpuQuery();
        drawShadows();
        // The argument is the elapsed CPU time, not a start time.
        if (DevTestHarness.frameStats) endGpuQuery(System.nanoTime() - t0);
    }

    private final int[] queries = new int[2];
    private int queryIndex;
    private long gpuNanos, cpuNanos;

    private void beginGpuQuery() {
        // A zero id means the pair has not been generated yet.
        if (queries[0] == 0) {
            queries[0] = GL33.glGenQueries();
            queries[1] = GL33.glGenQueries();
        } else if (queryIndex > 0) {
            // Read the other query, issued a frame earlier, so the result is ready without a stall.
            gpuNanos += GL33.glGetQueryObjecti64(queries[(queryIndex + 1) & 1], GL33.GL_QUERY_RESULT);
        }
        // Alternates between the two queries, so the one being read was never the one just begun.
        GL33.glBeginQuery(GL33.GL_TIME_ELAPSED, queries[queryIndex & 1]);
    }

    private void endGpuQuery(long t0) {
        GL33.glEndQuery(GL33.GL_TIME_ELAPSED);
        cpuNanos += t0;
        // Reports and resets every 300 frames. In the first window only 299 GPU results arrive,
        // because frame 0 has no earlier query to read.
        if (++queryIndex % 300 == 0) {
            System.out.printf(Locale.ROOT,
                    "frameStats entity shadows: GPU %.3f ms, CPU %.3f ms a frame "
                            + "(last 300 frames)%n",
                    gpuNanos / (queryIndex == 300 ? 299L : 300L) / 1_000_000.0,
                    cpuNanos / 300L / 1_000_000.0);
            cpuNanos = 0;
            gpuNanos = 0;
        }
    }

    /** Draws every caster into the entity shadow map, or invalidates it when shadows are off. */
    private void drawShadows() {
        if (noShadows) {
            shadowMap.invalidate();
        } else if (shadowMap.beginShadowPass(game.eyePos, game.player.yaw)) {
            Matrix4f lightProjection = shadowMap.getLightProjection();
            game.blockRenderer.drawDepthOnly(lightProjection);
            if (shadowTarget != null) shadowTarget.drawDepthOnly(lightProjection);
            if (game.debrisRenderer != null) game.debrisRenderer.renderDepth(lightProjection);
            if (game.batch != null) game.batch.drawDepthOnly(lightProjection);
            // Ropes cast shadows too.
            game.renderer().renderDepth(lightProjection, game.eyePos);
            shadowMap.endShadowPass();
        }
        // Cleared every pass so posed entities don't pile up into the next frame.
        if (shadowTarget != null) shadowTarget.clear();
    }

    // The name the entity pass (CraftRenderer) casts the local body by outside the game
    void drawSelf(Pose pose, Hero hero, int split, long race, int race0, Game.Weapon weapon, RopeSim rope, int all) {
        render(pose, hero, split, race, race0, weapon, rope, all);
    }
}
