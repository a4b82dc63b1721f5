package org.example.hud;

import org.example.render.Canvas;

/**
 * A title banner across the screen (the campaign map's "realm opened"): it rises and fades in, holds,
 * and fades out by the end of its duration; the title sits over an accent line and the subtitle.
 */
final class Animator {

    private Canvas canvas;
    private float scale = 1f;

    /** The canvas and UI scale the next banners are drawn with. */
    void attach(Canvas canvas, float scale) {
        this.canvas = canvas;
        this.scale = scale;
    }

    /** Draws the banner elapsed seconds into its duration, centred on (cx, cy); nothing outside 0..duration. */
    void drawBanner(String title, String subtitle, float cx, float cy, float size, float elapsed, float duration, int accent,
                    float alpha) {
        if (canvas == null || elapsed < 0f || elapsed > duration) return;
        float in = Easing.easeOut01(elapsed / 0.4f), out = Easing.clamp01((duration - elapsed) / 0.6f);
        float a = alpha * Math.min(in, out);
        if (a <= 0.01f) return;
        float y = cy + (1f - in) * 20f * scale;
        float width = canvas.measureText(title, size, 1, 0.05f) + 80f * scale;
        canvas.fillGradientRect(cx - width / 2f, y - 14f * scale, width / 2f, size + 40f * scale, 0x0C0704, 0f, 0x0C0704, 0.55f * a);
        canvas.fillGradientRect(cx, y - 14f * scale, width / 2f, size + 40f * scale, 0x0C0704, 0.55f * a, 0x0C0704, 0f);
        canvas.drawCenteredText(title, cx, y, size, 0xF0E7D4, a, 1, 0.05f);
        canvas.fillRect(cx - width * 0.3f * in, y + size + 4f * scale, width * 0.6f * in, 2f * scale, accent, a);
        canvas.drawCenteredText(subtitle, cx, y + size + 12f * scale, size * 0.4f, accent, a, 0, 0.1f);
    }
}
