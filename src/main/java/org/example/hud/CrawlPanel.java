package org.example.hud;

import org.example.Localization;
import org.example.render.Canvas;

/**
 * A crawl mission's panel in place of the wave panel: the lair fights won of the crawl's lairs,
 * and a dot per banked kill (each revives a hero who goes down).
 */
final class CrawlPanel {
    private final Game game;

    CrawlPanel(Game game) {
        this.game = game;
    }

    boolean isActive() {
        return game.match != null && game.match.isActive() && game.match.revives.layout != null;
    }

    void render(Canvas canvas, float s) {
        CrawlDirector crawl = game.match.revives;
        float x = 36 * s, y = game.hud.layout.smoothedOffset(HudLayout.HudElement.MATCH_INFO) + 6 * s;
        String label = Localization.translate("crawl.fights");
        canvas.drawText(label, x, y + 10 * s, 13 * s, 0xA39886, 1f, 1, 0.3f);
        canvas.drawText(game.match.economy.fightsDone() + " / " + crawl.layout.lairCount,
                x + canvas.textWidth(label, 13 * s, 1, 0.3f) + 10 * s, y - 2 * s, 34 * s, 0xE6C68A, 1f, 1, 0f);
        for (int i = 0; i < crawl.kills; i++) {
            canvas.fillCircle(x + 6 * s + i * 16 * s, y + 50 * s, 5 * s, 0xF09A80, 0.95f);
        }
    }
}
