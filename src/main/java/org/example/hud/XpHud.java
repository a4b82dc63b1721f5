package org.example.hud;

import org.example.Localization;
import org.example.render.Canvas;

/** The local hero's level and the XP toward the next one, as a thin bar along the screen's bottom edge. */
final class XpHud {
    private final Game game;

    XpHud(Game game) {
        this.game = game;
    }

    void render(Canvas canvas, float s) {
        if (game.match == null || game.state != Game.GameState.PLAYING) return;
        Profile profile = game.match.progression;
        int hero = game.settings.hero;
        int[] xp = profile.xpOf(hero);
        // At the level cap xpOf gives {0, 0}: the bar is drawn full.
        float frac = xp[1] <= 0 ? 1f : Math.clamp(xp[0] / (float) xp[1], 0f, 1f);
        float h = 3 * s, y = game.height - h;
        canvas.fillRect(0, y, game.width, h, 0x0C0704, 0.45f);
        canvas.fillRect(0, y, game.width * frac, h, 0xE6C68A, 0.8f);
        canvas.drawText(Localization.translate("armory.level", profile.levelOf(hero)), 8 * s, y - 16 * s, 11 * s,
                0xA39886, 0.8f, 1, 0.1f);
    }
}
