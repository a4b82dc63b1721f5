package org.example.hud;

import org.example.render.Canvas;

/**
 * The crosshair's centre dot as the HUD settings set it: auto (while zoomed), always or never,
 * in the crosshair colour, sized by the crosshair size and thickness.
 */
final class ReticleOverlay {
    private final Game game;

    ReticleOverlay(Game game) {
        this.game = game;
    }

    void render(Canvas canvas, float s, float cx, float cy) {
        UxSettings ux = game.settings.cosmetics;
        // crossDot: 0 auto, 1 always, 2 never (the settings panel's order).
        if (ux.crossDot == 2 || (ux.crossDot == 0 && !game.zoomed)) return;
        float r = 1.6f * s * ux.crossSize * ux.crossThickness;
        canvas.fillCircle(cx, cy, r + s, 0x0C0704, 0.45f);
        canvas.fillCircle(cx, cy, r, ux.currentCrossColor(), 1f);
    }
}
