package org.example.hud;

import org.example.render.Canvas;

/**
 * The sandbox's performance switch: under the FPS counter, the frame time and how many enemies,
 * particles and remote players the frame carries.
 */
final class DebugOverlay {
    private final Game game;

    DebugOverlay(Game game) {
        this.game = game;
    }

    void render(Canvas canvas, float s) {
        if (game.sandbox == null || !game.sandbox.isActive() || !game.sandbox.perf) return;
        HudLayout layout = game.hud.layout;
        float y = layout.smoothedOffset(HudLayout.HudElement.FPS) + 5 * s, rx = game.width - 28 * s;
        String[] lines = {
            String.format(java.util.Locale.ROOT, "%.1f ms", game.frameDelta * 1000f),
            "enemies " + game.enemies.size(),
            "particles " + game.particleList.size(),
            "players " + (game.session == null ? 1 : game.session.players.size() + 1)};
        for (String line : lines) {
            canvas.drawTextRight(line, rx, y, 12 * s, 0xA39886, 0.85f, 1, 0.1f);
            y += 15 * s;
        }
        layout.addOffset(HudLayout.HudElement.FPS, lines.length * 15 * s);
    }
}
