/*
 * Keeps pickup lines and their start times in two parallel lists; add caps them at four by
 * dropping the oldest, and render prunes expired lines before drawing.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.example.render.Canvas;

/** Short lines for what the player picked up ("+12 Rifle"), stacked above the weapon slots; each fades after 2.5 s. */
final class PickupMessages {
    private static final float LIFE = 2.5f;
    private static final int MAX_LINES = 4;
    private final Game game;
    private final List<String> lines = new ArrayList<>();
    /**
     * Index i holds the game.time when lines[i] was added, so both lists must always change
     * together.
     */
    private final List<Float> times = new ArrayList<>();

    PickupMessages(Game game) {
        this.game = game;
    }

    void add(String text) {
        lines.add(text);
        times.add(game.time);
        if (lines.size() > MAX_LINES) {
            lines.removeFirst();
            times.removeFirst();
        }
    }

    void render(Canvas canvas, float s) {
        while (!times.isEmpty() && game.time - times.getFirst() > LIFE) {
            lines.removeFirst();
            times.removeFirst();
        }
        float y = game.height * 0.62f, rx = game.width - 36 * s;
        // The newest line draws lowest, and older ones stack 20 px (scaled) upward.
        for (int i = lines.size() - 1; i >= 0; i--) {
            float age = game.time - times.get(i);
            // Fades in over 0.15 s and out over the last 0.5 s, so at age 2.25 s the alpha is 0.5.
            float a = Math.min(1f, age / 0.15f) * Math.min(1f, (LIFE - age) / 0.5f);
            canvas.drawTextRight(lines.get(i), rx, y, 15 * s, 0xF0E7D4, a, 1, 0.05f);
            y -= 20 * s;
        }
    }
}
