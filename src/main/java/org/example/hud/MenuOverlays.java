package org.example.hud;

import org.example.Localization;
import org.example.render.Canvas;

/**
 * What the menus draw over their pages (MenuScreen2): a popup page over the main page, the game's
 * banner as the main page shows it, the tutorial panel (it holds the death screen while open) and a
 * death hint that takes the death screen's place.
 */
final class MenuOverlays {
    private final Game game;
    final Popup popup = new Popup();
    final Banner banner = new Banner();
    final Tutorial tutorial = new Tutorial();
    final DeathHint deathHint = new DeathHint();

    MenuOverlays(Game game) {
        this.game = game;
    }

    /** A popup page over the main page (index: which one, "page" + index keys its slide-in); a back tab closes it. */
    final class Popup {
        boolean open;
        int index;

        /** Draws it while open; true when it took the frame. */
        boolean render(WidgetRenderer ui, float s) {
            if (!open) return false;
            float w = 640 * s, h = 420 * s, x = (game.width - w) / 2f, y = (game.height - h) / 2f;
            ui.drawPanel(x, y, w, h, "");
            if (ui.drawTab("popback", x + w - 246 * s, y + h - 76 * s, 220 * s, 50 * s,
                    Localization.translate("common.back"), 0xA8A49A, false)) open = false;
            return true;
        }
    }

    /** The game's banner (bannerTitle, bannerSubtitle) while its time runs, over the main page. */
    final class Banner {
        void render(WidgetRenderer ui, float s) {
            if (game.bannerTime <= 0f || game.bannerTitle == null) return;
            Canvas c = game.canvas;
            float a = Math.min(1f, game.bannerTime / 0.4f);
            c.drawTextCentered(Localization.decodeTemplate(game.bannerTitle), game.width / 2f, 140 * s, 40 * s, 0xF2C060, a, 0.2f);
            if (game.bannerSubtitle != null)
                c.drawTextCentered(Localization.decodeTemplate(game.bannerSubtitle), game.width / 2f, 190 * s, 18 * s, 0xF0E7D4, a, 1, 0.1f);
        }
    }

    /** A tutorial panel: its lines (bundle keys) while open; the back tab closes it. */
    final class Tutorial {
        String[] lines;

        boolean isOpen() {
            return lines != null;
        }

        void render(WidgetRenderer ui, float s) {
            if (lines == null) return;
            float w = 560 * s, h = 120 * s + lines.length * 28 * s, x = (game.width - w) / 2f, y = game.height - h - 60 * s;
            ui.drawPanel(x, y, w, h, "");
            for (int i = 0; i < lines.length; i++)
                game.canvas.drawText(Localization.translate(lines[i]), x + 26 * s, y + 30 * s + i * 28 * s, 16 * s, 0xF0E7D4, 1f, 1, 0.02f);
            if (ui.drawTab("tutback", x + w - 246 * s, y + h - 66 * s, 220 * s, 46 * s,
                    Localization.translate("common.back"), 0xA8A49A, false)) lines = null;
        }
    }

    /** A hint (a bundle key) shown in place of the death screen's stats; the back tab drops it. */
    final class DeathHint {
        String key;

        boolean render(WidgetRenderer ui, float s) {
            if (key == null) return false;
            float cx = game.width / 2f, cy = game.height / 2f;
            game.canvas.drawTextCentered(Localization.translate(key), cx, cy - 40 * s, 22 * s, 0xF0E7D4, 1f, 1, 0.1f);
            if (ui.drawTab("hintback", cx - 110 * s, cy + 20 * s, 220 * s, 50 * s,
                    Localization.translate("common.back"), 0xA8A49A, false)) key = null;
            return true;
        }
    }
}
