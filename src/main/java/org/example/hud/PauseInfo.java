package org.example.hud;

import org.example.Localization;
import org.example.render.Canvas;

/** The pause menu's line under its buttons: the wave, score and kills of the game now paused. */
final class PauseInfo {
    private final Game game;

    PauseInfo(Game game) {
        this.game = game;
    }

    void render(Canvas canvas, float x, float y, float w, float s) {
        if (game.world == null) return;
        String line = Localization.translate("dead.wave") + " " + game.wave + "   "
                + Localization.translate("dead.score") + " " + game.score + "   "
                + Localization.translate("dead.kills") + " " + game.kills;
        canvas.drawText(line, x, y, canvas.measureText(line, 14 * s, w, 1, 0.1f), 0xA39886, 1f, 1, 0.1f);
    }
}
