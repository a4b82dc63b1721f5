package org.example.hud;

import org.example.cloth.Pose;

/**
 * The boost round the local body that the entity pass hands on to its pose: the upward kick and the
 * speed a boost ring gave it (eased out here each frame), and the foes kept out of sight.
 */
final class BodyAuras {
    /** Share of the boost left after one second. */
    private static final float EASE = 3f;

    private final Game game;
    /** The ring's upward kick round the local body. */
    final Wind wind = new Wind();
    /** The ring's speed boost, drawn as the body's speed trail. */
    final Trail trail = new Trail();

    BodyAuras(Game game) {
        this.game = game;
    }

    final class Wind {
        float strength() {
            return game.verticalKick;
        }
    }

    final class Trail {
        float speed() {
            return game.boostSpeed;
        }
    }

    /** The local body takes the dash pose while a boost carries it. */
    void apply(int id, Pose.CameraPose pose) {
        if (id == game.localPlayerId() && game.boostSpeed > 0.5f) pose.dashing = true;
    }

    /** Foes the spawning code keeps out of sight are not drawn. */
    boolean isHidden(Enemy e) {
        return game.hiddenEnemies.contains(e);
    }

    /** Eases the boost out with the frame's step. */
    void tick() {
        float keep = (float) Math.exp(-EASE * Math.clamp(game.frameDelta, 0f, 0.1f));
        game.verticalKick = game.verticalKick * keep < 0.01f ? 0f : game.verticalKick * keep;
        game.boostSpeed = game.boostSpeed * keep < 0.01f ? 0f : game.boostSpeed * keep;
    }
}
