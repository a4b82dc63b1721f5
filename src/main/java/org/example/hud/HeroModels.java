package org.example.hud;

import org.example.render.BlockBatchRenderer;

/**
 * The drawer of hero figures (skill clones, decoys, ultimate statues): one RobotRenderer writing
 * into the frame's model batch, made again when the batch is replaced.
 */
final class HeroModels {
    private final Game game;
    private RobotRenderer renderer;
    private BlockBatchRenderer batch;

    HeroModels(Game game) {
        this.game = game;
    }

    /** The renderer for the current model batch (the world's box batch until the model batch exists). */
    RobotRenderer current() {
        BlockBatchRenderer target = game.blockBatch != null ? game.blockBatch : game.blockRenderer;
        if (renderer == null || batch != target) {
            batch = target;
            renderer = new RobotRenderer(target);
        }
        return renderer;
    }

    RobotRenderer acquire() {
        return current();
    }
}
