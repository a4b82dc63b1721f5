package org.example.hud;

import org.example.Localization;

/**
 * The session's status in the lobby (hosting on port N, connecting, waiting for the host) as a strip
 * at the foot of the lobby's player list. MainMenu keeps room for it while the session shows one
 * ({@link MultiplayerSession#bannerVisible}).
 */
final class SessionBanner {
    private final Game game;

    SessionBanner(Game game) {
        this.game = game;
    }

    /** Its height at the menu unit u. */
    float height(float u) {
        return 32f * u;
    }

    /** Draws it across x..x+w, ending at bottom, while the session has a status to show. */
    void draw(float x, float bottom, float w, float u) {
        MultiplayerSession session = game.session;
        if (session == null || !session.bannerVisible) return;
        float h = height(u);
        game.canvas.fillRect(x, bottom - h, w, h, 0.7f);
        String text = Localization.decodeTemplate(session.statusText);
        game.canvas.drawText(text, x + 12f * u, WidgetRenderer.centerTextY(bottom - h, h, 14f * u),
                game.canvas.measureText(text, 14f * u, w - 24f * u, 1, 0.1f), 0xA39886, 1f, 1, 0.1f);
    }
}
