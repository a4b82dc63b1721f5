package org.example.hud;

import org.example.Localization;
import org.example.render.Canvas;

/**
 * The mode's own HUD line at the top of the screen while a mode runs: the mode's name, fading in
 * after each intro, and the goal of the round ("25 frags"); the active mode draws its panel
 * under it.
 */
final class ModeBanner {
    /** Seconds the mode's name takes to fade in after an intro. */
    static final float FADE_IN = 0.6f;

    private final ModeController controller;
    /** The banner under the name the controller's intro and HUD use. */
    final ModeBanner banner = this;
    private float shownAt;

    ModeBanner(ModeController controller) {
        this.controller = controller;
    }

    /** Starts the fade-in of the mode's name again, as a mode's intro begins. */
    void reset() {
        shownAt = controller.game.time;
    }

    /** Draws the running mode's name at the top centre. */
    void render(Canvas canvas, float s) {
        float alpha = Math.clamp((controller.game.time - shownAt) / FADE_IN, 0f, 1f);
        ModeController.drawCenteredShadowedText(canvas, controller.modeLabel(controller.currentMode).toUpperCase(java.util.Locale.ROOT),
                controller.game.width / 2f, 14f * s, 15f * s, 0xF2E2C0, alpha, 0.14f);
    }

    /** The active mode draws its own panel (scores, flags, carriers). */
    void renderModeHud(Canvas canvas, float s, GameMode mode) {
        mode.canInteract(canvas, s, canvas.width(), canvas.height());
    }

    /** The round's goal under the mode's name: the amount and the unit key's text ("25 frags"). */
    void drawBanner(Canvas canvas, float s, int goal, String unitKey) {
        ModeController.drawCenteredShadowedText(canvas, goal + " " + Localization.translate(unitKey),
                controller.game.width / 2f, 34f * s, 12f * s, 0xD8C8A8, 0.85f, 0.12f);
    }
}
