package org.example.hud;

import org.example.Localization;
import org.example.render.Canvas;

/**
 * Callout banner: a small queue of deduplicated lines, shown one at a time with an icon and a chime.
 *
 * @see Game
 */
final class CalloutQueue {
    /**
     * Kinds 0 to 5 index ACCENT_COLORS and choose the drawIcon shape. Only cross, diamond and
     * triple have their own shape, and the rest draw the plain dot.
     */
    static final int ICON_NONE = 0;
    static final int ICON_CROSS = 1;
    static final int ICON_DIAMOND = 2;
    static final int ICON_TRIPLE = 3;
    static final int ICON_STAR = 4;
    static final int ICON_ARROW = 5;

    /** Accent colours by priority/icon family. */
    private static final int[] ACCENT_COLORS = {
            0xE8DCC0, 0x93E05C, 0xE8573B, 0xFFD257, 0xFF9A3A, 0x7AD8FF,
    };

    private final Game game;
    /** Ring buffer of queued callout lines and their icon. */
    private final String[] messages = new String[6];
    private final int[] priorities = new int[6];
    /**
     * head is the oldest queued line and size is the count, so the capacity is 6.
     */
    private int head, size;

    /** Current banner state. */
    private String currentMessage = "";
    private int currentKind;
    /**
     * Starts past any display time, so nothing shows and isBusy is false until the first line.
     */
    private float elapsed = 99;
    private float displayTime;
    /** Seconds lines have been waiting while nothing is on screen. */
    private float idleTime;

    CalloutQueue(Game game) {
        this.game = game;
    }

    /** Queues a line unless it is empty, showing or already waiting; the oldest is dropped when full. */
    void enqueue(String message, int priority) {
        // Deduplication compares decoded text, so templates that decode alike count as one line.
        String decoded = Localization.decodeTemplate(message);
        if (decoded.isEmpty()) return;
        // Same line already showing: refresh it instead of queuing a copy.
        if (elapsed < displayTime && decoded.equals(currentMessage)) {
            // Rewinds to at most 0.3 s, restarting the hold after the 0.22 s pop-in without
            // replaying it. For example, 2.0 becomes 0.3.
            elapsed = Math.min(elapsed, 0.3f);
            return;
        }
        for (int i = 0; i < size; i++) {
            if (decoded.equals(messages[(head + i) % messages.length])) return;
        }
        // When full, the oldest line is dropped by advancing head.
        if (size == messages.length) { head = (head + 1) % messages.length; size--; }
        // For example, head 4 with size 3 writes at slot 1.
        int tail = (head + size) % messages.length;
        messages[tail] = decoded;
        priorities[tail] = priority;
        size++;
    }

    /** Whether a callout is currently on screen. */
    boolean isBusy() {
        return elapsed < displayTime;
    }

    /** Advances the timers and shows the next queued callout when it is due. */
    void update(float dt) {
        elapsed += dt;
        // With lines waiting, a callout shown for over 0.9 s skips ahead to its fade-out.
        if (size > 0 && elapsed > 0.9f && elapsed < displayTime - 0.3f) elapsed = displayTime - 0.3f;
        // Lines show at once when the event banner sits low or the layout was not active recently;
        // otherwise they wait for 3 s.
        HudLayout layout = game.hud.layout;
        boolean noncombat = layout.elementY(HudLayout.HudElement.EVENT_BANNER) >= 44.0f * layout.getScale()
                || !layout.wasActiveRecently();
        // The wait only accumulates while idle with lines pending and in combat; anything else
        // resets it.
        idleTime = elapsed < displayTime || size == 0 || noncombat ? 0 : idleTime + dt;
        if (elapsed >= displayTime && size > 0 && (noncombat || idleTime > 3.0f)) {
            currentMessage = messages[head];
            currentKind = priorities[head];
            head = (head + 1) % messages.length;
            size--;
            // Resetting to 0 restarts the pop-in, flash and underline animations.
            elapsed = 0;
            // Large text holds the line longer.
            displayTime = game.settings.cosmetics.viewer ? 3.8f : 2.6f;
            // Chime on arrival: louder for kind 2, an accolade for kind 3.
            float plink = currentKind == 2 ? 0.5f : 0.35f;
            if (currentKind == 3) {
                game.audio.play(org.example.audio.Effects.SoundEvent.ACCOLADE, plink, 1.15f);
            } else if (currentKind == 2) {
                game.audio.play(org.example.audio.Effects.SoundEvent.CHAT_MSG, plink, 0.7f);
            } else {
                game.audio.play(org.example.audio.Effects.SoundEvent.CHAT_MSG, plink, 1.0f);
            }
        }
    }

    /** Draws the current callout; returns false when none is showing. */
    boolean render(Canvas canvas, float scale, float centre, float y) {
        if (elapsed >= displayTime || currentMessage.isEmpty()) return false;
        HudLayout layout = game.hud.layout;
        boolean big = game.settings.cosmetics.viewer;
        // Pop in, hold, then ease out upward.
        float arrive = KillFeed.easeOutBack(KillFeed.progress(elapsed, 0, 0.22f), 1.4f);
        float depart = KillFeed.easeIn(KillFeed.progress(elapsed, displayTime - 0.3f, 0.3f));
        // Fades in over the first 0.08 s and back out as depart rises.
        float visibility = KillFeed.clamp(elapsed / 0.08f) * (1.0f - depart);
        // Still counts as showing even when too faint to draw.
        if (visibility <= 0.01f) return true;
        int accent = ACCENT_COLORS[Math.clamp(currentKind, 0, ACCENT_COLORS.length - 1)];
        float fontScale = (big ? 22 : 17) * scale;
        // The offset shrinks from 14*scale to 0 as arrive reaches 1, briefly overshooting because
        // easeOutBack passes 1. Departing adds up to 8*scale.
        float baseline = y - 14.0f * scale * (1.0f - arrive) - 8.0f * scale * depart;

        // Build and fit the line first; the mark below sizes itself off the font.
        float textSize = canvas.fitTextSize(currentMessage, fontScale,
                Math.min(game.width * 0.7f, layout.mainWidth()), 1, 0.1f);
        float textWidth = canvas.measureText(currentMessage, textSize, 1, 0.1f);
        float markSize = textSize * 0.42f;
        float gap = 12.0f * scale;
        // The mark takes its full diameter, twice markSize, then the gap, then the text. For
        // example, textSize 17 gives a markSize of 7.14.
        float totalWidth = markSize * 2 + gap + textWidth;
        float left = centre - totalWidth / 2;
        float plate = textSize * 1.9f;
        float plateTop = baseline - textSize * 0.45f;
        // Reserve the banner's rectangle in the layout.
        layout.addRect(left, plateTop, left + totalWidth, plateTop + plate);

        // A dark wash centred on the line, fading to nothing at both ends.
        float washHalf = totalWidth / 2 + 60 * scale;
        // Two mirrored halves of width washHalf: the left one rises to 0.34 at the centre and the
        // right one falls back to 0.
        canvas.fillGradient(centre - washHalf, plateTop, washHalf, plate,
                0x0C0704, 0, 0x0C0704, 0.34f * visibility);
        canvas.fillGradient(centre, plateTop, washHalf, plate,
                0x0C0704, 0.34f * visibility, 0x0C0704, 0);

        // The mark flashes bright at first and settles to the accent colour.
        float markFlash = 1.0f - KillFeed.progress(elapsed, 0.04f, 0.2f);
        float markX = left + markSize;
        float markY = baseline + textSize * 0.5f;
        // A dark disc 1.8*scale wider sits behind the mark as an outline.
        canvas.fillCircle(markX, markY, markSize + 1.8f * scale, 0x0C0704, 0.5f * visibility);
        // Starts 70% toward white and reaches the plain accent once markFlash reaches 0.
        canvas.fillCircle(markX, markY, markSize,
                Canvas.lerpColor(accent, 0xFFFFFF, markFlash * 0.7f), visibility);
        drawIcon(canvas, markX, markY, markSize, visibility);

        float textX = left + markSize * 2 + gap;
        // A base pass at 0.8 alpha, then a copy tinted 25% toward the accent on top.
        canvas.drawText(currentMessage, textX, baseline, textSize, visibility * 0.8f, 1, 0.1f);
        int toned = Canvas.lerpColor(0xFFFFFF, accent, 0.25f);
        canvas.drawTextColored(currentMessage, textX, baseline, textSize, toned, visibility, 1, 0.1f);

        // Underline sweeps out under the text, fading toward its end.
        float sweep = KillFeed.easeOutExpo(KillFeed.progress(elapsed, 0.08f, 0.35f));
        // Sweeps out from 0.08 s to 0.43 s and is never thinner than 1.5.
        canvas.fillGradient(textX, baseline + textSize * 1.12f, textWidth * sweep, Math.max(1.5f, 1.6f * scale),
                accent, 0.9f * visibility, accent, 0);
        return true;
    }

    /** The little pictogram for this call's priority family. */
    private void drawIcon(Canvas canvas, float cx, float cy, float r, float alphaScale) {
        int ink = 0x1A1008;
        switch (currentKind) {
            case ICON_CROSS -> {
                canvas.fillRect(cx - r * 0.12f, cy - r * 0.45f, r * 0.24f, r * 0.9f, ink, alphaScale * 0.85f);
                canvas.fillRect(cx - r * 0.45f, cy - r * 0.12f, r * 0.9f, r * 0.24f, ink, alphaScale * 0.85f);
            }
            case ICON_DIAMOND -> {
                canvas.fillDisc(cx, cy - r * 0.12f, r * 0.42f, ink, alphaScale * 0.85f);
                canvas.fillRect(cx - r * 0.22f, cy + r * 0.10f, r * 0.44f, r * 0.30f, ink, alphaScale * 0.85f);
            }
            case ICON_TRIPLE -> {
                canvas.fillTriangle(cx, cy - r * 0.55f, cx - r * 0.45f, cy + r * 0.35f,
                        cx + r * 0.45f, cy + r * 0.35f, ink, alphaScale * 0.8f);
                canvas.fillTriangle(cx, cy + r * 0.55f, cx - r * 0.45f, cy - r * 0.2f,
                        cx + r * 0.45f, cy - r * 0.2f, ink, alphaScale * 0.8f);
            }
            default -> canvas.fillCircle(cx, cy, r * 0.32f, ink, alphaScale * 0.8f);
        }
    }
}
