package org.example.hud;

import org.example.Localization;
import org.example.render.Canvas;

/**
 * The run's mission in the HUD: a row under the score with the waves reached toward the mission's
 * goal, and a thin bar of the same progress at the top centre.
 */
final class QuestTracker {
    private final Game game;

    QuestTracker(Game game) {
        this.game = game;
    }

    /** The mission runs: a run with a mission set, outside exploring. */
    private boolean tracking() {
        return game.match != null && game.match.isActive() && game.match.economy.mission != null && !game.exploring;
    }

    private float progress() {
        return Math.min(1f, game.match.economy.getReachedWave() / (float) Math.max(1, game.match.economy.getGoal(game.match.endless)));
    }

    void render(Canvas canvas, float s, float cx) {
        if (!tracking()) return;
        float w = 240 * s, y = game.hud.layout.smoothedOffset(HudLayout.HudElement.STATUS) + 4 * s;
        canvas.fillRect(cx - w / 2, y, w, 3 * s, 0x0C0704, 0.45f);
        canvas.fillRect(cx - w / 2, y, w * progress(), 3 * s, 0xE6C68A, 0.9f);
        game.hud.layout.addOffset(HudLayout.HudElement.STATUS, 10 * s);
    }

    void renderRow(Canvas canvas, float s, float x, float y) {
        if (!tracking()) return;
        String goal = game.match.economy.getReachedWave() + " / " + game.match.economy.getGoal(game.match.endless);
        canvas.drawText(Localization.translate("mission.goal_short", goal), x, y, 13 * s,
                progress() >= 1f ? 0x93CF5C : 0xA39886, 0.9f, 1, 0.14f);
    }
}
