package org.example.hud;

import org.example.Localization;
import org.example.render.Canvas;

/**
 * The mode's own HUD while a mode runs: the intro card of the round (its banner), the goal of
 * the round ("25 frags") at the top of the screen, and the active mode's panel.
 */
final class ModeBanner {
    private final ModeController controller;
    /** The round's intro card, which the controller restarts with each intro and draws with the HUD. */
    final IntroRenderer banner;

    ModeBanner(ModeController controller) {
        this.controller = controller;
        this.banner = new IntroRenderer(controller);
    }

    /** The active mode draws its own panel (scores, flags, carriers). */
    void renderModeHud(Canvas canvas, float s, GameMode mode) {
        mode.canInteract(canvas, s, canvas.width(), canvas.height());
    }

    /** The round's goal at the top centre: the amount and the unit key's text ("25 frags"). */
    void drawBanner(Canvas canvas, float s, int goal, String unitKey) {
        ModeController.drawCenteredShadowedText(canvas, goal + " " + Localization.translate(unitKey),
                controller.game.width / 2f, 14f * s, 13f * s, 0xD8C8A8, 0.85f, 0.12f);
    }
}
