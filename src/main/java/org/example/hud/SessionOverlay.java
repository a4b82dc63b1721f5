package org.example.hud;

import org.example.Localization;
import org.example.render.Canvas;

/**
 * The local player's own link in a multiplayer session, from the host's net stats rows: a warning
 * under the FPS counter while the round trip is slow (160 ms or more) or pings are lost.
 */
final class SessionOverlay {
    private final Game game;

    SessionOverlay(Game game) {
        this.game = game;
    }

    void render(Canvas canvas, float s) {
        MultiplayerSession session = game.session;
        if (session == null || !session.remote) return;
        int[] lag = session.stats.rows.get(game.localPlayerId());
        if (lag == null || (lag[0] < 160 && lag[1] <= 0)) return;
        HudLayout layout = game.hud.layout;
        float y = layout.smoothedOffset(HudLayout.HudElement.FPS) + 5 * s;
        String text = Localization.translate("hud.ping") + " " + lag[0] + " ms" + (lag[1] > 0 ? "  " + lag[1] + "%" : "");
        canvas.drawTextRight(text, game.width - 28 * s, y, 13 * s, 0xD9573B, 0.9f, 1, 0.15f);
        layout.addOffset(HudLayout.HudElement.FPS, 16 * s);
    }
}
