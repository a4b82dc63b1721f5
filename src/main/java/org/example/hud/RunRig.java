package org.example.hud;

import org.example.render.Canvas;

/** The run hero's silver, drawn above the weapon slots while a run is active. */
final class RunRig {
    private final Game game;

    RunRig(Game game) {
        this.game = game;
    }

    /** Draws the silver row ending at rightX above bottom; returns the top of what it drew (bottom when nothing). */
    float render(Canvas canvas, float s, float rightX, float bottom) {
        if (game.match == null || !game.match.isActive()) return bottom;
        String silver = String.valueOf(game.match.currentHero().silver);
        float size = 17 * s, y = bottom - 22 * s;
        canvas.drawTextRight(silver, rightX, y, size, 0xE6C68A, 1f, 1, 0.06f);
        MapRenderer.drawCoin(canvas, rightX - canvas.textWidth(silver, size, 1, 0.06f) - 14 * s, y + size * 0.42f, 13 * s, 1f);
        return y - 6 * s;
    }
}
