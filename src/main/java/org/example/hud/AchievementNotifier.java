package org.example.hud;

import java.util.ArrayDeque;

import org.example.audio.Effects;
import org.example.render.Canvas;

/**
 * The unlock pop-ups of the achievements: unlocked ones wait in a queue and show one at a time,
 * sliding in at the top of the screen, holding and fading out.
 */
final class AchievementNotifier {
    /** Seconds one pop-up stays, its slide-in and its fade-out. */
    static final float SHOW_TIME = 4f, SLIDE_TIME = 0.35f, FADE_TIME = 0.6f;

    private final Game game;
    private final ArrayDeque<AchievementTracker.Achievement> queue = new ArrayDeque<>();
    private AchievementTracker.Achievement current;
    private float age;

    AchievementNotifier(Game game) {
        this.game = game;
    }

    /** Queues the pop-up of an achievement just unlocked. */
    void enqueue(AchievementTracker.Achievement achievement) {
        queue.add(achievement);
    }

    /** Shows an achievement at once (previews and test captures), ahead of the queue. */
    void show(AchievementTracker.Achievement achievement) {
        if (current != null) queue.addFirst(current);
        current = achievement;
        age = 0f;
    }

    /** Pop-ups showing or waiting. */
    int count() {
        return queue.size() + (current != null ? 1 : 0);
    }

    void update(float dt) {
        if (current != null && (age += dt) >= SHOW_TIME) current = null;
        if (current == null && !queue.isEmpty()) {
            current = queue.poll();
            age = 0f;
            if (game.audio != null) game.audio.play(Effects.SoundEvent.UNLOCK, 0.8f, 1.1f);
        }
    }

    /** Draws the pop-up showing now at the top of the screen; s is the HUD's scale (screen height / 900). */
    void render(Canvas canvas, float s) {
        if (current == null) return;
        float slide = Math.min(1f, age / SLIDE_TIME);
        float alpha = Math.clamp((SHOW_TIME - age) / FADE_TIME, 0f, 1f);
        float w = 420 * s, h = 74 * s;
        float x = (canvas.width() - w) / 2f, y = -h + (h + 24 * s) * (1f - (1f - slide) * (1f - slide));
        canvas.fillRect(x, y, w, h, 0x1A1410, 0.85f * alpha);
        canvas.fillRect(x, y, 6 * s, h, current.color, alpha);
        canvas.drawText(current.getTitle(), x + 20 * s, y + 12 * s, 22 * s, current.color, alpha, 2, 0.04f);
        canvas.drawText(current.getDescription(), x + 20 * s, y + 44 * s, 14 * s, 0xC8B89A, alpha, 1, 0.02f);
    }
}
