package org.example.hud;

import org.example.render.Canvas;

/**
 * The local player's timed states above the vitals: frost (the frost meter's slow, full while
 * frozen) and invulnerability (its seconds left), each a disc with a ring that runs down.
 */
final class EffectsHud {
    private final Game game;

    EffectsHud(Game game) {
        this.game = game;
    }

    void render(Canvas canvas, float s) {
        float x = 46 * s, y = game.height - 150 * s;
        // getFrostSlow is 1 unfrosted, down to 0.55 at a full meter and 0.12 while frozen.
        float frost = game.weapons == null ? 0f : Math.clamp((1f - game.weapons.getFrostSlow()) / 0.88f, 0f, 1f);
        if (frost > 0.01f) {
            drawEffect(canvas, s, x, y, 0x9AF0FF, frost);
            x += 30 * s;
        }
        if (game.player.invulnerableTime > 0f) {
            drawEffect(canvas, s, x, y, 0xFFD257, Math.min(1f, game.player.invulnerableTime / 2.5f));
        }
    }

    private static void drawEffect(Canvas canvas, float s, float x, float y, int color, float amount) {
        canvas.fillCircle(x, y, 11 * s, 0x0C0704, 0.5f);
        canvas.fillCircle(x, y, 6 * s, color, 0.9f);
        canvas.drawArc(x, y, 10 * s, 2 * s, -(float) Math.PI / 2f, -(float) Math.PI / 2f + 2f * (float) Math.PI * amount, color, 1f);
    }
}
