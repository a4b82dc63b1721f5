/*
 * Draws the kill-confirmation overlay and keeps its timers. onKill pushes a row onto a three-slot
 * stack and starts or extends a streak, while addMessage and queueFeed fill two four-slot ring
 * buffers of ribbon messages and title cards. render stores the canvas, scale and anchor in fields
 * for the draw helpers, draws from the current state, reports the space it used to the HUD layout,
 * and ends by calling update. update advances every timer, counts the newest reward up, and
 * promotes the next queued message or card once the one on screen has finished.
 */
package org.example.hud;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.render.Canvas;
import org.joml.Vector3f;

/**
 * Kill confirmation HUD: a stack of recent kill rows with a counted-up reward and streak text,
 * a pulse ring on headshots, queued ribbon messages, and queued title cards or large headlines.
 */
final class KillFeed {
    private final Game game;
    private Canvas canvas;
    private float scale;
    private float centerX;
    private float baseY;

    KillFeed(Game game) { this.game = game; }

    // HUD palette (RGB).
    static final int colorAccent = 0xF2C060;
    static final int colorGlow = 0xFFD257;
    static final int colorPale = 0xFFF4E0;
    static final int colorHighlight = 0xE8744A;
    static final int colorDoubleKill = 0xD9573B;

    /**
     * Limits a value to 0..1; every easing curve below clamps its input through this first.
     */
    static float clamp(float value) {
        return value < 0f ? 0f : (value > 1f ? 1f : value);
    }

    /** Normalised 0..1 progress of {@code value} across {@code [start, start + length]}, clamped. */
    static float progress(float value, float start, float length) {
        // Example: value 0.17, start 0.05 and length 0.24 give 0.5. A zero length would divide by
        // zero, so every caller passes a positive length.
        return clamp((value - start) / length);
    }

    /** Cubic ease-out: fast start, gentle settle. */
    static float easeOut(float t) {
        // At t = 0.5, c is 0.5, so the result is 1 - 0.125 = 0.875.
        float c = 1f - clamp(t);
        return 1f - c * c * c;
    }

    /** Cubic ease-in: slow start that accelerates away. */
    static float easeIn(float t) {
        t = clamp(t);
        return t * t * t;
    }

    /** Exponential ease-out. */
    static float easeOutExpo(float t) {
        t = clamp(t);
        // Pinned to exactly 1 at the end, because 1 - 2^-10 alone would stop just short of it.
        return t >= 1f ? 1f : 1f - (float) Math.pow(2, -10 * t);
    }

    /** Back ease-out: a snap past 1.0 and a small rebound, used to overshoot a row into place. */
    static float easeOutBack(float t, float strength) {
        // Shifting t to -1..0 makes the curve start at 0 (1 - (s+1) + s) and end at 1. With
        // strength 1.3 at t = 0.8 (shifted to -0.2), the result is about 1.07, which is the
        // overshoot.
        t = clamp(t) - 1f;
        return 1f + (strength + 1f) * t * t * t + strength * t * t;
    }

    static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /* ---- kill-feed row stack (newest at [0]) ---- */
    private static final int MAX_FEEDS = 3;
    /**
     * Parallel arrays, one entry per visible row, with slot 0 the newest. Only the first
     * visibleCount entries are live.
     */
    private final float[] ages = new float[MAX_FEEDS];
    private final float[] yOffsets = new float[MAX_FEEDS];
    private final float[] alphas = new float[MAX_FEEDS];
    private final boolean[] headshots = new boolean[MAX_FEEDS];
    private final int[] values = new int[MAX_FEEDS];
    private final String[] titles = {"", "", ""};
    private final String[] subtitles = {"", "", ""};
    private int visibleCount;

    /**
     * Timers start at 99 so that nothing looks recent before the first event. Each is reset to 0
     * when its effect starts and grows by dt in update.
     */
    private float timeSinceKill = 99f;
    private float chargeTimer = 99f;
    private float valueTimer = 99f;
    private int streak;
    /**
     * Runs from 0 up to MAX_VALUE_STAGE. A kill with no reward starts at MAX_VALUE_STAGE, so no
     * count-up happens.
     */
    private int valueStage;           // how far the row's +value has counted up
    private String streakText = "";
    private String ribbonText = "";
    private String valueText = "";    // current counted-up value string

    private static final float STREAK_WINDOW = 2f;      // seconds a kill keeps the chain alive
    private static final float CHARGE_SCALE = 0.22f;
    private static final float CHARGE_FRACTION = 0.24f;
    private static final int MAX_VALUE_STAGE = 5;
    private static final float RIBBON_BASE = 104f;      // y of the newest kill row (virtual px)
    private static final float LINE_HEIGHT = 17f;
    static final int colorWhite = 0xFFFFFF;
    private static final float FADE_SPEED = 0.06f;

    /* ---- queued text popups ---- */
    private final String[] queuedMessages = new String[4];
    /**
     * Ring buffer: queueHead is the oldest entry and queueCount runs from 0 to 4. The kill row's
     * title and subtitle cards use the same scheme with feedHead and feedCount below.
     */
    private final boolean[] queuedFlags = new boolean[4];
    private int queueHead;
    private int queueCount;
    private String lastMessage = "";
    private boolean lastFlag;
    private float ribbonX = 84f;     // ribbon top (virtual px); follows the streak feed down
    private float messageTimer = 99f;
    private float messageDuration;
    static final int MODE_PLAIN = 0;
    static final int MODE_LARGE = 1;
    static final int MODE_STREAK = 2;
    /* ---- queued title cards ---- */
    private final String[] feedTitles = new String[4];
    private final String[] feedSubtitles = new String[4];
    /**
     * Holds each queued card's kind (a MODE_ value), not a score.
     */
    private final int[] feedValues = new int[4];
    private final float[] feedDurations = new float[4];
    private int feedHead;
    private int feedCount;
    private String currentTitle = "";
    private String currentSubtitle = "";
    private int currentKind;
    private float currentAge = 99f;
    private float currentDuration;
    /* ---- sub-system scratch ---- */
    private float lastCounter;
    private float titleWidthOverride;
    private float lastLineHeight;
    private final int[] frameStamps = new int[4];
    private final float[] frameElapsed = new float[4];
    static final int STATE_IDLE = 0;
    static final int STATE_ACTIVE = 1;
    private static final float ICON_FRACTION = 0.25f;

    /**
     * Pushes a kill row onto the stack, extends or restarts the streak and plays the kill sounds.
     */
    void onKill(int amount, boolean headshot, String ribbon) {
        // A kill counts toward the streak only while rows are still shown and it lands within 2.11
        // s of the previous one. Otherwise the stack is emptied and the streak restarts at 1.
        boolean streaking = visibleCount > 0 && timeSinceKill < STREAK_WINDOW + 0.11f;
        streak = streaking ? streak + 1 : 1;
        if (!streaking) {
            visibleCount = 0;
        }
        // Shift existing rows one slot older (the oldest drops off).
        for (int i = Math.min(visibleCount, MAX_FEEDS - 1); i > 0; i--) {
            ages[i] = ages[i - 1];
            yOffsets[i] = yOffsets[i - 1];
            alphas[i] = alphas[i - 1];
            headshots[i] = headshots[i - 1];
            values[i] = values[i - 1];
            titles[i] = titles[i - 1];
            subtitles[i] = subtitles[i - 1];
        }
        visibleCount = Math.min(visibleCount + 1, MAX_FEEDS);
        if (visibleCount > 1) {
            // The pushed-down row jumps 65% of the way to its stack slot (y 76, alpha 0.66) at
            // once. update's smoothing then finishes the move.
            yOffsets[1] = lerp(yOffsets[1], 76f, 0.65f);
            alphas[1] = lerp(alphas[1], 0.66f, 0.65f);
        }
        // Negative amounts become 0, which leaves the subtitle empty and skips the count-up.
        int local = Math.max(0, amount);
        ages[0] = 0f;
        yOffsets[0] = RIBBON_BASE;
        alphas[0] = 1f;
        headshots[0] = headshot;
        values[0] = local;
        titles[0] = Localization.translate(headshot ? "fx.headshot" : (game.fragKill ? "fx.frag" : "fx.kill"));
        subtitles[0] = local > 0 ? "+" + local : "";
        // Stage 0 makes update start the count-up on its next call. valueTimer at 99 keeps the
        // value's size pop idle until the count finishes.
        valueStage = local > 0 ? 0 : MAX_VALUE_STAGE;
        valueText = "";
        valueTimer = 99f;
        streakText = streak > 1 ? Localization.translate("fx.streak", streak) : "";
        ribbonText = ribbon != null ? ribbon : "";
        timeSinceKill = 0f;
        // A headshot also starts the charge ring drawn by drawCharge, and plays the same two
        // sounds louder and higher.
        if (headshot) {
            chargeTimer = 0f;
            game.audio.playSound(Effects.SoundEvent.CHARGE_READY_HEAVY, 0.62f, 1.5f);
            game.audio.playSound(Effects.SoundEvent.HIT, 0.42f, 1.65f);
        } else {
            game.audio.playSound(Effects.SoundEvent.CHARGE_READY_HEAVY, 0.46f, 1.2f);
            game.audio.playSound(Effects.SoundEvent.HIT, 0.30f, 0.78f);
        }
    }

    /** Queues a ribbon message; repeating the one on screen keeps it showing instead. */
    void addMessage(String message, boolean flag) {
        String decoded = Localization.decodeTemplate(message);
        if (decoded.isEmpty()) {
            return;
        }
        // When the same text is already showing, its timer is pulled back to at most 0.16 s, just
        // past its pop-in. This restarts its hold instead of queuing a copy.
        if (messageTimer < messageDuration && decoded.equals(lastMessage)) {
            messageTimer = Math.min(messageTimer, 0.16f);
            return;
        }
        // When the queue is full, the oldest waiting message is dropped to make room.
        if (queueCount == queuedMessages.length) {
            queueHead = (queueHead + 1) % queuedMessages.length;
            queueCount--;
        }
        // Example: head 3 with count 2 puts the new entry at (3 + 2) % 4 = 1.
        int tail = (queueHead + queueCount) % queuedMessages.length;
        queuedMessages[tail] = decoded;
        queuedFlags[tail] = flag;
        queueCount++;
    }

    /** queueFeed and addMessage under the name the modes' banners call. */
    void show(String title, String subtitle, float duration, int kind) {
        queueFeed(title, subtitle, duration, kind);
    }

    void show(String message, boolean flag) {
        addMessage(message, flag);
    }

    /**
     * Queues a title card of the given kind (MODE_PLAIN, MODE_LARGE or MODE_STREAK). A large headline,
     * or anything arriving while one is showing, clears the queue and is shown at once.
     */
    void queueFeed(String title, String subtitle, float duration, int kind) {
        // A large headline clears the queue and replaces the current card at once. So does any
        // card that arrives while a large headline is still showing.
        if (kind == MODE_LARGE || (currentKind == MODE_LARGE && currentAge < currentDuration)) {
            feedCount = 0;
            showFeed(title, subtitle, duration, kind);
            return;
        }
        if (feedCount == feedTitles.length) {
            feedHead = (feedHead + 1) % feedTitles.length;
            feedCount--;
        }
        int tail = (feedHead + feedCount) % feedTitles.length;
        feedTitles[tail] = title;
        feedSubtitles[tail] = subtitle == null ? "" : subtitle;
        feedDurations[tail] = duration;
        feedValues[tail] = kind;
        feedCount++;
    }

    private void showFeed(String title, String subtitle, float duration, int kind) {
        currentTitle = title;
        currentSubtitle = subtitle == null ? "" : subtitle;
        // Cards other than large headlines stay on screen for 80% of the requested time. A 0.5 s
        // card shows for 0.4 s.
        float seen = duration * (kind == MODE_LARGE ? 1f : 0.8f);
        currentDuration = seen;
        currentKind = kind;
        currentAge = 0f;
    }

    /** Time accumulated in this slot while it is queried on consecutive frames; resets after a gap. */
    float elapsedSinceFrame(int slot) {
        float elapsed;
        // Returns the stored time if the slot was already queried this frame. If it was queried
        // last frame, it adds this frame's delta. After any gap it restarts at 0. Example: queried
        // on frames 10, 11 and 12 with delta 0.016, it returns 0, 0.016 and 0.032.
        if (frameStamps[slot] == game.frameCount || frameStamps[slot] == game.frameCount - 1) {
            elapsed = frameStamps[slot] == game.frameCount ? frameElapsed[slot] : frameElapsed[slot] + game.frameDelta;
        } else {
            elapsed = 0f;
        }
        frameStamps[slot] = game.frameCount;
        frameElapsed[slot] = elapsed;
        return elapsed;
    }

    /** Advances all timers and queues; called at the end of render(). */
    private void update(float dt) {
        // A card is queued only when the match clock moved more than 0.05 s since the previous
        // update and a kill key is set. A one-character key becomes a large 0.9 s headline; a
        // longer one becomes a plain 0.5 s card with the detail text as its subtitle.
        if (game.matchTime > lastCounter + 0.05f && !game.killKey.isEmpty()) {
            boolean bare = game.killKey.length() == 1;
            queueFeed(Localization.decodeTemplate(game.killKey),
                    bare ? "" : Localization.decodeTemplate(game.killDetailKey),
                    bare ? 0.9f : 0.5f, bare ? MODE_LARGE : MODE_PLAIN);
        }
        lastCounter = game.matchTime;
        timeSinceKill += dt;
        chargeTimer += dt;
        valueTimer += dt;
        // Slide and fade every row toward its stack slot (older rows settle up and dim).
        float stack = 1f - (float) Math.exp(-dt * 36f);
        for (int k = 0; k < visibleCount; k++) {
            ages[k] += dt;
            // Row 0 sits at y 104 and older rows stack upward: k = 1 at 76 and k = 2 at 59.
            float rowDest = k == 0 ? RIBBON_BASE : RIBBON_BASE - 11f - LINE_HEIGHT * k;
            float rowAlpha = k == 0 ? 1f : 0.66f;
            yOffsets[k] += (rowDest - yOffsets[k]) * stack;
            alphas[k] += (rowAlpha - alphas[k]) * stack;
        }
        // Count the newest row's value up behind the row's scale pop.
        if (visibleCount > 0 && valueStage < MAX_VALUE_STAGE) {
            // Stage 1 is reached at once, and stage 5 after 0.29 s. Between those, the row's age
            // between 0.05 s and 0.29 s spreads stages 2 to 4 evenly.
            int reached = Math.min(MAX_VALUE_STAGE, 1 + (int) (progress(ages[0], 0.05f, 0.24f) * (MAX_VALUE_STAGE - 1)));
            if (reached != valueStage) {
                valueStage = reached;
                // Intermediate values are rounded to multiples of 5. For 100, stages 1 to 4 show
                // +20, +40, +60 and +80; stage 5 shows the exact value.
                valueText = "+" + (reached >= MAX_VALUE_STAGE ? values[0] : Math.round(values[0] * reached / (float) MAX_VALUE_STAGE / 5f) * 5);
                game.audio.playSound(Effects.SoundEvent.XP_TICK, reached >= MAX_VALUE_STAGE ? 0.22f : 0.13f, 1.1f + 0.08f * reached);
                if (reached >= MAX_VALUE_STAGE) {
                    // Starts the value's size pop in drawFeedRow once the count is complete.
                    valueTimer = 0f;
                }
            }
        }

        /* ---- queued text popups ---- */
        messageTimer += dt;
        // The ribbon drops below the streak feed while a streak shows, and eases there with a
        // frame-rate-independent factor.
        float ribbonDest = isStreaking() ? RIBBON_BASE + 42f : 84f;
        ribbonX = ribbonDest + (ribbonX - ribbonDest) * (float) Math.exp(-dt * 14f);
        // When a message is waiting, the current one is held for 0.5 s and then jumps to its 0.3 s
        // fade-out. It is replaced after about 0.8 s instead of its full 1.5 s.
        if (queueCount > 0 && messageTimer > 0.5f && messageTimer < messageDuration - 0.3f) {
            messageTimer = Math.max(messageTimer, messageDuration - 0.3f);   // cut the hold short for the next message
        }
        // A message is promoted only after the previous one has fully expired. Before the first
        // message, messageDuration is 0, so the first one is promoted on the next update.
        if (messageTimer >= messageDuration && queueCount > 0) {
            lastMessage = queuedMessages[queueHead];
            lastFlag = queuedFlags[queueHead];
            queueHead = (queueHead + 1) % queuedMessages.length;
            queueCount--;
            messageTimer = 0f;
            messageDuration = 1.5f;
            ribbonX = isStreaking() ? RIBBON_BASE + 42f : 84f;
        }
        currentAge += dt;
        // When a card is waiting, the current card is cut to its 0.25 s fade-out once it has shown
        // for 0.7 s.
        if (feedCount > 0 && currentAge > 0.7f && currentAge < currentDuration - 0.25f) {
            currentAge = currentDuration - 0.25f;
        }
        if (currentAge >= currentDuration && feedCount > 0) {
            showFeed(feedTitles[feedHead], feedSubtitles[feedHead], feedDurations[feedHead], feedValues[feedHead]);
            feedHead = (feedHead + 1) % feedTitles.length;
            feedCount--;
        }

    }

    boolean hasPending() {
        // True while a card is on screen or one is queued.
        return currentAge < currentDuration || feedCount > 0;
    }

    private boolean isStreaking() {
        // Uses a window 0.11 s wider than onKill's streak test. That wider window covers the 0.22
        // s fade in drawFeed.
        return visibleCount > 0 && timeSinceKill < STREAK_WINDOW + 0.22f;
    }

    /** Draw the full kill feedback stack, anchored at the given screen position. */
    void render(Canvas canvas, float scale, float centerX, float baseY, boolean killFeedVisible) {
        // Stored so that the draw helpers and drawTitleCard use this frame's canvas, scale and
        // anchor.
        this.canvas = canvas;
        this.scale = scale;
        this.centerX = centerX;
        this.baseY = baseY;
        var layout = game.hud.layout;
        if (killFeedVisible) {
            drawCharge();
            drawFeed();
            drawRibbon();
            float bottom = 0f;
            // Reserved height in virtual pixels: 16 below the newest row, or 30 when ribbon text
            // shows under it. A showing message extends it to 24 below the ribbon.
            if (isStreaking()) {
                bottom = RIBBON_BASE + (ribbonText.isEmpty() ? 16f : 30f);
            }
            if (messageTimer < messageDuration && !lastMessage.isEmpty()) {
                bottom = Math.max(bottom, ribbonX + 24f);
            }
            if (bottom > 0f) {
                // Passes the difference between the wanted bottom and the smoothed offset, so the
                // ribbon's layout offset moves toward baseY + bottom * scale.
                layout.addOffset(HudLayout.HudElement.KILL_RIBBON, baseY + bottom * scale - layout.smoothedOffset(HudLayout.HudElement.KILL_RIBBON));
            }
        }
        if (currentAge < currentDuration && game.state != Game.GameState.DEAD) {
            if (currentKind == MODE_LARGE) {
                drawHeadline();
            } else {
                float offset = layout.smoothedOffset(HudLayout.HudElement.TITLE_CARD);
                // The card sits below other title-card content, but never higher than 118 virtual
                // pixels.
                float top = Math.max(offset, 118f * scale);
                // Wraps the card to the layout's main width during this call only. Resetting it to
                // 0 afterwards lets other callers of drawTitleCard fall back to 90% of the screen
                // width.
                titleWidthOverride = layout.mainWidth();
                float cardBottom = drawTitleCard(currentTitle, currentSubtitle, centerX,
                        top, 60f * scale, currentAge, currentDuration,
                        currentKind == MODE_STREAK ? colorDoubleKill : colorAccent, 1f);
                titleWidthOverride = 0f;
                layout.addOffset(HudLayout.HudElement.TITLE_CARD, cardBottom + 6f * scale - offset);
                // Registers the card's area, using lastLineHeight as the rectangle's width.
                // drawTitleCard sets lastLineHeight from its title and subtitle measurements.
                layout.addRect(centerX - lastLineHeight / 2f, top, centerX + lastLineHeight / 2f, cardBottom + 6f * scale);
            }
        }
        // Runs after drawing, so each frame draws the state left by the previous update.
        update(game.frameDelta);
    }

    private void drawCharge() {
        if (chargeTimer > 0.30f) {
            return;
        }
        // The ring grows from 10 to 26 virtual pixels over 0.3 s. Its stroke thins to half its
        // width and its alpha falls from 0.85 to 0.
        float t = easeOutExpo(chargeTimer / 0.30f);
        float radius = lerp(10f, 26f, t) * scale;
        canvas.drawGlowRing(centerX, baseY, radius, 2f * scale * (1f - t * 0.5f), colorGlow, (1f - t) * 0.85f);
    }

    private void drawFeed() {
        if (!isStreaking()) {
            return;
        }
        // Once the 2 s streak window passes, rows fade out over 0.22 s and slide 6 px down.
        float fadeOut = easeIn(progress(timeSinceKill, STREAK_WINDOW, 0.22f));
        float fade = 1f - fadeOut;
        if (fade <= 0.01f) {
            return;
        }
        float slide = 6f * scale * fadeOut;
        // Drawn from oldest to newest, so the newest row paints on top.
        for (int i = visibleCount - 1; i >= 0; i--) {
            drawFeedRow(i, fade, slide);
        }
        if (!ribbonText.isEmpty()) {
            // The ribbon text under the rows fades in from 0.12 s to 0.24 s after the kill and
            // settles 3 px upward.
            float ghostAlpha = fade * easeOut(progress(ages[0], 0.12f, 0.12f));
            if (ghostAlpha > 0.01f) {
                float size = 12f * scale;
                float y = baseY + 118f * scale + slide + 3f * scale * (1f - easeOut(progress(ages[0], 0.12f, 0.15f)));
                drawCenteredOutlined(ribbonText, centerX, y, size, colorWhite, ghostAlpha * 0.85f, 0.12f);
            }
        }
    }

    /** Draws one kill-feed row: kill icon, action title, counted-up value, then streak text. */
    private void drawFeedRow(int slot, float fade, float slide) {
        float age = ages[slot];
        float slotAlpha = alphas[slot];
        boolean newest = slot == 0;
        boolean headshot = headshots[slot];
        // Older rows settle at alpha 0.66, which maps to a 0.7 brightness factor; the newest row
        // at 1 maps to 1. Each row also fades in over its first 0.06 s.
        float alpha = easeOut(progress(age, 0f, 0.06f)) * fade * lerp(0.7f, 1f, (slotAlpha - 0.66f) / 0.34f);
        if (alpha <= 0.01f) {
            return;
        }
        float pop = easeOutBack(progress(age, 0f, 0.11f), 1.3f);
        // The icon starts at 1.25x and the text at 1.1x, then overshoot into place over 0.11 s.
        // Multiplying by slotAlpha also draws older rows smaller.
        float popBig = lerp(1.25f, 1f, pop) * slotAlpha;
        float popSmall = lerp(1.1f, 1f, pop) * slotAlpha;
        float y = baseY + yOffsets[slot] * scale + slide;
        int ink = headshot ? colorGlow : colorWhite;
        float dot = 8.5f * scale * popBig;
        float size = 16f * scale * popSmall;
        float gap = 7f * scale * popSmall;
        // The newest row shows the counted-up string; older rows show their stored final "+value".
        String valueText = newest ? (values[0] > 0 ? this.valueText : "") : subtitles[slot];
        float valueSize = size * (newest ? lerp(1.22f, 1f, easeOutBack(progress(valueTimer, 0f, 0.12f), 1.6f)) : 1f);
        float titleWidth = canvas.measureText(titles[slot], size, 1, 0.06f);
        // The newest row is measured with its final value string, so the row stays centred and
        // does not shift as the count rises.
        float valueWidth = valueText.isEmpty() ? 0f : canvas.measureText(newest ? subtitles[0] : valueText, size, 1, 0.06f);
        String tail = newest ? streakText : "";
        float tailSize = 13f * scale * popBig;
        float tailWidth = tail.isEmpty() ? 0f : canvas.measureText(tail, tailSize, 1, 0.06f);
        float total = dot * 2f + gap + titleWidth + (valueWidth > 0f ? gap * 1.4f + valueWidth : 0f)
                + (tailWidth > 0f ? gap * 1.4f + tailWidth : 0f);
        float x = centerX - total / 2f;
        // A white flash holds for 0.03 s and then fades by 0.15 s. It tints the icon and drives a
        // ring that expands as it fades.
        float brandFlash = newest ? 1f - progress(age, 0.03f, 0.12f) : 0f;
        if (brandFlash > 0f) {
            canvas.drawGlowRing(x + dot, y, dot * (1.05f + 0.55f * (1f - brandFlash)), Math.max(1f, 1.4f * scale), colorWhite, 0.7f * brandFlash * alpha);
        }
        drawHeadshotBadge(x + dot, y, dot, Canvas.lerpColor(ink, colorWhite, brandFlash), alpha, headshot);
        x += dot * 2f + gap;
        drawOutlinedText(titles[slot], x, y - size * 0.56f, size, ink, alpha, 0.06f);
        x += titleWidth;
        if (valueWidth > 0f) {
            x += gap * 1.4f;
            drawOutlinedText(valueText, x, y - valueSize * 0.56f, valueSize, colorAccent, newest ? alpha * easeOut(progress(age, 0.05f, 0.08f)) : alpha, 0.06f);
            x += valueWidth;
        }
        if (tailWidth > 0f) {
            x += gap * 1.4f;
            drawOutlinedText(tail, x, y - tailSize * 0.56f, tailSize, colorAccent, alpha, 0.06f);
        }
    }

    /** Draws a skull icon with a drop shadow; a headshot adds a crack across the top of the skull. */
    private void drawHeadshotBadge(float cx, float cy, float r, int color, float a, boolean headshot) {
        int dark = 0x0C0704;
        // The shadow offset never goes below 1 px, so it stays visible on small icons.
        float shadow = Math.max(1f, r * 0.12f);
        // The shadow copies of the skull and jaw are drawn first so the filled shapes cover them.
        canvas.fillCircle(cx + shadow, cy - r * 0.12f + shadow * 1.3f, r * 0.86f, dark, a * 0.4f);
        canvas.fillRect(cx - r * 0.46f + shadow, cy + r * 0.28f + shadow * 1.3f, r * 0.92f, r * 0.66f, dark, a * 0.4f);
        canvas.fillCircle(cx, cy - r * 0.12f, r * 0.80f, color, a);
        canvas.fillRect(cx - r * 0.44f, cy + r * 0.30f, r * 0.88f, r * 0.60f, color, a);
        canvas.fillCircle(cx - r * 0.31f, cy - r * 0.02f, r * 0.22f, dark, a * 0.95f);
        canvas.fillCircle(cx + r * 0.31f, cy - r * 0.02f, r * 0.22f, dark, a * 0.95f);
        canvas.fillTriangle(cx, cy + r * 0.20f, cx - r * 0.10f, cy + r * 0.38f, cx + r * 0.10f, cy + r * 0.38f, dark, a * 0.9f);
        float leg = Math.max(1f, r * 0.09f);
        canvas.fillRect(cx - r * 0.15f - leg / 2f, cy + r * 0.60f, leg, r * 0.30f, dark, a * 0.85f);
        canvas.fillRect(cx + r * 0.15f - leg / 2f, cy + r * 0.60f, leg, r * 0.30f, dark, a * 0.85f);
        if (headshot) {
            float notch = Math.max(1f, r * 0.11f);
            canvas.drawLine(cx + r * 0.08f, cy - r * 0.92f, cx - r * 0.10f, cy - r * 0.60f, notch, dark, a);
            canvas.drawLine(cx - r * 0.10f, cy - r * 0.60f, cx + r * 0.16f, cy - r * 0.42f, notch, dark, a);
            canvas.drawLine(cx + r * 0.16f, cy - r * 0.42f, cx + r * 0.22f, cy - r * 0.20f, notch, dark, a);
        }
    }

    private void drawRibbon() {
        if (messageTimer >= messageDuration || lastMessage.isEmpty()) {
            return;
        }
        // A message pops in over 0.16 s, holds, then fades over its last 0.3 s.
        float appear = progress(messageTimer, 0f, 0.16f);
        float fadeOut = easeIn(progress(messageTimer, messageDuration - 0.3f, 0.3f));
        float alpha = easeOut(appear) * (1f - fadeOut);
        if (alpha <= 0.01f) {
            return;
        }
        // With a back-ease strength of 2.0 the scale dips below 1 before settling. The pop starts
        // at 1.3x.
        float pop = messageTimer < 0.16f ? 1f + 0.3f * (1f - easeOutBack(appear, 2.0f)) : 1f;
        float maxWidth = game.width * 0.8f;
        float size = canvas.measureWrapped(lastMessage, 18f * scale, maxWidth, 1, 0.14f) * pop;
        // Shifting by half the growth keeps the text centred on the ribbon line while it pops. It
        // also rises 6 px as it fades.
        float y = baseY + ribbonX * scale - 6f * scale * fadeOut - (size - 18f * scale) * 0.5f;
        // Letter spacing tightens from 0.26 to 0.14 over the first 0.3 s.
        float spacing = 0.14f + 0.12f * (1f - easeOutExpo(progress(messageTimer, 0f, 0.3f)));
        drawCentered(lastMessage, centerX, y, size, lastFlag ? colorHighlight : colorAccent, alpha, spacing);
    }

    private void drawHeadline() {
        float age = currentAge;
        float total = currentDuration;
        float stamp = progress(age, 0f, 0.14f);
        float fade = easeIn(progress(age, total - 0.22f, 0.22f));
        // The headline slams in from 1.45x within 0.14 s, then grows slowly to about 6% larger
        // over the rest of its time.
        float scaleOut = lerp(1.45f, 1f, easeOutBack(stamp, 1.4f))
                * (1f + 0.06f * progress(age, 0.14f, total));
        float alpha = easeOut(progress(age, 0f, 0.06f)) * (1f - fade);
        float size = 96f * scale * scaleOut;
        // Centred 210 virtual pixels above the anchor. Half the growth is subtracted so it grows
        // evenly in both directions.
        float y = baseY - 210f * scale - (size - 96f * scale) * 0.5f;
        float width = canvas.measureText(currentTitle, size, 1, 0f);
        canvas.drawText(currentTitle, centerX - width / 2f, y, size, alpha * 0.8f, 1, 0f);
        canvas.drawTextEdged(currentTitle, centerX - width / 2f, y, size, colorWhite, 0xD8A050, alpha, 0f);
    }

    /**
     * Returns the card's bottom edge in screen pixels for the layout. The scale parameter is an
     * alpha multiplier that shadows the field; pixel sizes use this.scale. Outside render,
     * setCanvas must be called first.
     */
    float drawTitleCard(String title, String subtitle, float cx, float topY, float titleBase,
                        float age, float ttl, int accent, float scale) {
        float wrap = titleWidthOverride > 0f ? titleWidthOverride : game.width * 0.9f;
        float size = canvas.measureWrapped(title, titleBase, wrap, 1, 0.12f);
        lastLineHeight = canvas.measureText(title, size, 1, 0.1f);
        float fadeIn = easeOut(progress(age, 0f, 0.07f));
        float fadeOut = ttl > 0f ? easeIn(progress(age, ttl - 0.25f, 0.25f)) : 0f;
        float alpha = fadeIn * (1f - fadeOut) * scale;
        // A card that is nearly invisible skips drawing and reports only its title line as its
        // height.
        if (alpha <= 0.005f) {
            return topY + size;
        }
        float textSize = size * lerp(1.18f, 1f, easeOutBack(progress(age, 0f, 0.13f), 1.3f));
        float spacing = 0.10f + 0.05f * (1f - easeOutExpo(progress(age, 0f, 0.2f)));
        float rise = 8f * this.scale * fadeOut;
        float textY = topY + rise - (textSize - size) * 0.5f;
        float textWidth = canvas.measureText(title, textSize, 1, spacing);
        int tinted = Canvas.lerpColor(colorWhite, accent, 0.14f);
        // The title flashes white, then turns to the lightly tinted colour between 0.04 s and 0.16
        // s.
        int hot = Canvas.lerpColor(tinted, colorWhite, 1f - progress(age, 0.04f, 0.12f));
        canvas.drawText(title, cx - textWidth / 2f, textY, textSize, alpha * 0.8f, 1, spacing);
        canvas.drawTextTinted(title, cx - textWidth / 2f, textY, textSize, hot, alpha, 1, spacing);

        float ruleY = topY + rise + size * 1.04f;
        // The rule under the title grows outward from the centre. It reaches at least 90 virtual
        // pixels per side, or 42% of the title width.
        float ruleHalf = Math.max(textWidth * 0.42f, 90f * this.scale) * easeOutExpo(progress(age, 0.06f, 0.28f));
        float ruleH = Math.max(1.5f, 2f * this.scale);
        if (ruleHalf > 1f) {
            canvas.fillRect(cx - ruleHalf, ruleY + ruleH * 0.6f, ruleHalf * 2f, ruleH, 0x0C0704, alpha * 0.3f);
            // The two halves fade from transparent at the ends to full at the centre.
            canvas.drawGradientRect(cx - ruleHalf, ruleY, ruleHalf, ruleH, accent, 0f, accent, alpha);
            canvas.drawGradientRect(cx, ruleY, ruleHalf, ruleH, accent, alpha, accent, 0f);
        }
        float bottom = ruleY + 6f * this.scale;
        if (subtitle != null && !subtitle.isEmpty()) {
            // The subtitle fades in and drops 4 px into place between 0.16 s and 0.36 s.
            float subAlpha = alpha * easeOut(progress(age, 0.16f, 0.2f));
            float subBase = 15f * this.scale;
            float subSize = canvas.measureWrapped(subtitle, subBase, wrap, 1, 0.16f);
            lastLineHeight = Math.max(lastLineHeight, canvas.measureText(subtitle, subSize, 1, 0.16f));
            float subY = ruleY + 12f * this.scale + 4f * this.scale * (1f - easeOut(progress(age, 0.16f, 0.2f)));
            if (subAlpha > 0.01f) {
                drawCenteredOutlined(subtitle, cx, subY, subSize, colorWhite, subAlpha * 0.92f, 0.16f);
            }
            bottom = subY + subSize;
        }
        return bottom;
    }

    /** Text over a plain backing layer. */
    private void drawShadowedText(String text, float x, float y, float size, int color, float alpha, float spacing) {
        canvas.drawText(text, x, y, size, alpha, 1, spacing);
        canvas.drawTextTinted(text, x, y, size, color, alpha, 1, spacing);
    }

    /** Text with a dark offset shadow and a faint backing layer under the fill. */
    private void drawOutlinedText(String text, float x, float y, float size, int color, float alpha, float spacing) {
        // The shadow offset is at least 1 px and otherwise 7% of the font size.
        float offset = Math.max(1f, size * 0.07f);
        canvas.drawTextTinted(text, x + offset * 0.6f, y + offset, size, 0x0C0704, alpha * 0.5f, 1, spacing);
        canvas.drawText(text, x, y, size, alpha * 0.45f, 1, spacing);
        canvas.drawTextTinted(text, x, y, size, color, alpha, 1, spacing);
    }

    private void drawCenteredOutlined(String text, float cx, float y, float size, int color, float alpha, float spacing) {
        drawOutlinedText(text, cx - canvas.measureText(text, size, 1, spacing) / 2f, y, size, color, alpha, spacing);
    }

    private void drawCentered(String text, float cx, float y, float size, int color, float alpha, float spacing) {
        drawShadowedText(text, cx - canvas.measureText(text, size, 1, spacing) / 2f, y, size, color, alpha, spacing);
    }

    /**
     * Lets drawTitleCard be used outside render.
     */
    void setCanvas(Canvas canvas, float scale) {
        this.canvas = canvas;
        this.scale = scale;
    }

    // Asked by the finisher (clear) and the projectiles (recordHit)

    /** A projectile's hit at a point: the local player's own hits show the crosshair's hit marker. */
    void recordHit(Vector3f at, int ownerId) {
        // Only the local player's own hits trigger the hit feedback; others' hits are ignored.
        if (ownerId == game.localPlayerId()) game.feedback.onHit();
    }

    /** The same with the hit's cause code (the marker does not tell causes apart). */
    void recordHit(Vector3f at, int ownerId, int causeCode) {
        recordHit(at, ownerId);
    }

    /** Drops every kill row, queued ribbon message and title card; the streak ends. */
    void clear() {
        // Setting currentAge and currentDuration to 0 ends the current card, because render and
        // hasPending need currentAge < currentDuration.
        visibleCount = 0;
        streak = 0;
        timeSinceKill = 99f;
        queueHead = queueCount = 0;
        messageTimer = 99f;
        lastMessage = "";
        feedHead = feedCount = 0;
        currentAge = currentDuration = 0f;
    }
}
