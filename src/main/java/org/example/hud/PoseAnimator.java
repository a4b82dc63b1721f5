package org.example.hud;

import org.example.cloth.Pose;
import org.joml.Vector3f;

/**
 * Poses a stand-in model for the weapon in its hands before the model is updated, and draws that
 * weapon in its hands once it is posed. The layer names the caller's model (each caller keeps its
 * own), as the held-weapon drawing keeps no state between models.
 */
final class PoseAnimator {
    private final Game game;

    PoseAnimator(Game game) {
        this.game = game;
    }

    /** The model's camera pose takes the weapon (its grip and the weapon its rig holds). */
    void apply(int layer, Pose.CameraPose camera, Game.Weapon weapon, Pose model) {
        camera.weapon = weapon.ordinal();
        model.camera.weapon = weapon.ordinal();
    }

    /** Draws the weapon in the posed model's hands, aimed at target (null: along its look). */
    void finish(Pose model, int layer, Game.Weapon weapon, Vector3f target) {
        HeldItemRenderer held = game.weapons.animator;
        held.renderAttackFx(model, weapon, held.state.reset(), target);
    }

    // The names the entity pass (CraftRenderer) calls these by
    /** Draws the weapon in a posed body's hands ({@link #finish}). */
    void draw(Pose model, int layer, Game.Weapon weapon, Vector3f target) {
        finish(model, layer, weapon, target);
    }

    /** The status tint of a foe (frozen, frosted, burning) into out (r, g, b factors and flash); false when it has none. */
    boolean applyTint(Enemy e, float[] out) {
        return game.weapons.getFlashColor(e, out);
    }

    /** After a foe's body: the ice crystals round it while it is frozen. */
    void clear(Enemy e) {
        game.weapons.playFrozenAura(e);
    }
}
