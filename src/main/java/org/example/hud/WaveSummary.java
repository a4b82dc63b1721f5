package org.example.hud;

import org.example.Localization;
import org.example.game.Ranks;
import org.example.render.Canvas;

/**
 * The wave run's summary for the wave director: the banner of a wave as it starts (its number, and
 * its kind and mutation where they have a text) and the rank the waves reached earn.
 */
final class WaveSummary {
    /** Seconds the banner stays up, fading over the last second. */
    static final float BANNER_TIME = 3f;
    /** Waves per rank: waves 1-5 give the first rank, from wave 26 on the last. */
    static final int WAVES_PER_RANK = 5;

    private int begun = -1, shown = -1;
    private float timer;

    void reset() {
        begun = -1;
        shown = -1;
        timer = 0f;
    }

    /** A wave was planned. */
    void beginWave(int round) {
        begun = round;
    }

    /** The wave's subtitle is asked for: the banner of a planned wave goes up, once. */
    void showWave(int round) {
        if (round == begun && round != shown) {
            shown = round;
            timer = BANNER_TIME;
        }
    }

    void tick(float dt) {
        timer = Math.max(0f, timer - dt);
    }

    /** Draws the banner centred on (sx, sy); rot is not applied (the canvas draws upright). */
    void render(Canvas canvas, float sx, float sy, float rot, WaveGenerator.Archetype archetype, WaveGenerator.Mutation mutation) {
        if (timer <= 0f || shown < 1) return;
        float alpha = Math.min(1f, timer);
        line(canvas, Localization.translate("wave.banner", shown), sx, sy, 34f, 0xFFFFFF, alpha);
        if (Localization.hasKey(archetype.key()))
            line(canvas, Localization.translate(archetype.key()), sx, sy + 40f, 20f, 0xF5C542, alpha);
        if (mutation != WaveGenerator.Mutation.NONE && Localization.hasKey(mutation.key()))
            line(canvas, Localization.translate(mutation.key()), sx, sy + 66f, 18f, 0xFF7A52, alpha);
    }

    private static void line(Canvas canvas, String text, float cx, float y, float size, int color, float alpha) {
        canvas.drawText(text, cx - canvas.measureText(text, size, 1, 0f) / 2f, y, size, color, alpha, 1, 0f);
    }

    /** The rank a run that reached the wave earns (a Ranks index). */
    static int rankFor(int wave) {
        return Math.clamp((wave - 1) / WAVES_PER_RANK, Ranks.RANK_THRALL, Ranks.RANK_COUNT - 1);
    }

    /** The rank's name. */
    static String label(int rank) {
        return Localization.translate(Ranks.rankKey(rank));
    }
}
