package org.example.hud;

/**
 * Stacking layout for the HUD columns.
 *
 * Each frame, a source that wants to show calls {@link #addOffset} with the room it
 * needs in its column. Earlier elements in the same column push later ones along the
 * column's direction. A claim that stops decays gradually instead of vanishing, and
 * {@link #smoothedOffset} eases the drawn position toward its target.
 */
final class HudLayout {
    /** Where a HUD element sits / which stack it belongs to. */
    enum Anchor {
        TOP_CENTER(true),     // compass / banners / notices (grows downward)
        TOP_LEFT(true),       // match info / objective / wave summary (grows downward)
        TOP_RIGHT(true),      // fps / kill feed / achievements (grows downward)
        CROSSHAIR_BELOW(true), // kill ribbon / first hint, under the crosshair
        BOTTOM_CENTER(false), // ult gem / control hints / captions / confirmations (grows upward)
        BOTTOM_LEFT(false),   // vitals / chat (grows upward)
        BOTTOM_RIGHT(false);  // weapon loadout (grows upward)

        /** True when the stack grows downward from the top; false when it grows upward. */
        final boolean down;

        Anchor(boolean down) {
            this.down = down;
        }
    }

    /** Every offset-claiming HUD element. The ordinal keys the internal state arrays
     *  and the stack order within a column. */
    enum HudElement {
        COMPASS(Anchor.TOP_CENTER),
        MODE_SCORES(Anchor.TOP_CENTER),
        STATUS(Anchor.TOP_CENTER),
        BOSS_BAR(Anchor.TOP_CENTER),
        BOSS_PROMPT(Anchor.TOP_CENTER),
        TITLE_CARD(Anchor.TOP_CENTER),
        WAVE_NOTICE(Anchor.TOP_CENTER),
        EVENT_BANNER(Anchor.TOP_CENTER),
        NOTICE(Anchor.TOP_CENTER),
        POWERUP(Anchor.TOP_CENTER),
        MATCH_INFO(Anchor.TOP_LEFT),
        OBJECTIVE(Anchor.TOP_LEFT),
        WAVE_SUMMARY(Anchor.TOP_LEFT),
        FPS(Anchor.TOP_RIGHT),
        KILL_FEED(Anchor.TOP_RIGHT),
        ACHIEVEMENTS(Anchor.TOP_RIGHT),
        KILL_RIBBON(Anchor.CROSSHAIR_BELOW),
        FIRST_HINT(Anchor.CROSSHAIR_BELOW),
        ULT_GEM(Anchor.BOTTOM_CENTER),
        CONTROL_HINTS(Anchor.BOTTOM_CENTER),
        CAPTIONS(Anchor.BOTTOM_CENTER),
        CONFIRM(Anchor.BOTTOM_CENTER),
        VITALS(Anchor.BOTTOM_LEFT),
        CHAT(Anchor.BOTTOM_LEFT),
        WEAPONS(Anchor.BOTTOM_RIGHT);

        final Anchor region;

        HudElement(Anchor region) {
            this.region = region;
        }
    }

    /**
     * Enum order matters: the ordinal indexes every state array and sets stack order within a
     * column, so moving a constant changes which elements push which.
     */
    private static final HudElement[] ELEMENTS = HudElement.values();
    private static final int elementCount = ELEMENTS.length;

    private final Game game;

    // Per-element state, one entry per HudElement ordinal. pending = the margin the
    // source asked for this frame (cleared at the start of the next frame); decaying = the
    // offset fading out once the source stops asking; smoothed = the eased position the HUD
    // actually draws at (0 until a source first claims); age = frames since the source
    // last asked, used to decide whether a jump settles instantly.
    private final float[] pending = new float[elementCount];
    private final float[] decaying = new float[elementCount];
    private final float[] smoothed = new float[elementCount];
    private final boolean[] hadBump = new boolean[elementCount];
    private final int[] age = new int[elementCount];
    private final int[] cacheFrame = new int[elementCount]; // frame a smoothed value was last advanced

    private int frame;  // frame counter — its cached smooth advance runs at most once per frame
    /** Responsive UI scale so layout offsets track the same scale the HUD draws at. */
    private float scale = 1f;
    /** Resolution the stack offsets were sized for; new sizes invalidate smoothing. */
    private float lastWidth = 1f, lastHeight = 1f;
    /** Elapsed time of the current frame, for frame-rate independent easing. */
    private float dt;

    private boolean visible;

    /** Drawn HUD rects (left, top, right, bottom) from the current frame and the previous one. */
    private float[][] rects = new float[8][4];
    private float[][] prevRects = new float[8][4];
    private int rectCount;
    private int prevRectCount;
    private int lastFrame = -99;

    private boolean dirty;

    HudLayout(Game game) {
        this.game = game;
    }

    /** Per-frame bookkeeping: decays released offsets, resets this frame's claims and
     *  rotates the drawn-rect log. */
    void update(float scale, float dt) {
        // Scale is compared with a small tolerance to absorb float noise; width and height are
        // compared exactly. Any change resets every element's smoothing below.
        boolean resized = Math.abs(scale - this.scale) > 0.0001f
                || lastWidth != game.width || lastHeight != game.height;
        this.scale = scale;
        this.lastWidth = game.width;
        this.lastHeight = game.height;
        this.dt = dt;
        this.frame++;
        for (int i = 0; i < elementCount; i++) {
            // While claimed, the decaying value tracks this frame's claim. Once released, it
            // shrinks by 900 px/s times scale. At dt = 1/60 and scale 1 that is 15 px a frame, so
            // a 60 px claim is gone in 4 frames.
            decaying[i] = hadBump[i] ? pending[i] : Math.max(0f, decaying[i] - dt * 900f * scale);
            // Capped so the counter cannot overflow on elements that stay idle for a long time.
            age[i] = hadBump[i] ? 0 : Math.min(age[i] + 1, 1000);
            pending[i] = 0f;
            hadBump[i] = false;
            // NaN marks "no eased position": smoothedOffset then jumps straight to the target
            // instead of sliding from a stale place.
            if (resized) smoothed[i] = Float.NaN;
        }
        dirty = false;
        // Rotate the drawn-rect log; this frame's rects start empty.
        float[][] recycled = prevRects;
        prevRects = rects;
        prevRectCount = rectCount;
        rects = recycled;
        rectCount = 0;
    }

    /** Any layout element changed this frame (animation, reset, …) — force a full redraw. */
    void markDirty() {
        this.dirty = true;
        // Recording the tick is what wasActiveRecently checks. The initial -99 keeps it false
        // until the first call.
        this.lastFrame = game.frameCount;
    }

    /** True if the overlay ran at least one frame ago — only then is the previous
     *  frame's rect log meaningful. */
    boolean wasActiveRecently() {
        return lastFrame >= game.frameCount - 1;
    }

    /** True when a full-window redraw is needed: a menu, cutscene, the scoreboard or an achievement
     *  pop-up is up, or the layout was not active last frame. */
    boolean needsRedraw() {
        return game.menu.isOpen() || game.cutscene.isActive() || game.matchController.spectatorView.open
                || game.matchController.achievementTracker.notifier.count() > 0 || !wasActiveRecently();
    }

    /** The responsive scale this frame's offsets were computed with. */
    float getScale() {
        return scale;
    }

    /** A source calls this while it wants to show: nudges its stack offset from anchor. */
    void addOffset(HudElement element, float amount) {
        int i = element.ordinal();
        // Negative amounts count as 0, and several calls in one frame add up. Even a zero claim
        // sets hadBump, so next frame the offset drops to 0 at once instead of decaying.
        pending[i] += Math.max(0f, amount);
        hadBump[i] = true;
    }

    /** Appends another block of {@code amount} to an element's claim this frame and returns
     *  where it starts: past what the element already claimed, plus a small gap. */
    float appendOffset(HudElement element, float amount) {
        int i = element.ordinal();
        // When the element already holds more than 0.5, the new block starts past that claim plus
        // a 6*scale gap. Example at scale 1 with 40 already claimed: used = 46, the claim grows by
        // 6 + amount, and the block starts 46 from base.
        float used = pending[i] > 0.5f ? pending[i] + 6f * scale : 0f;
        // Read before the claim grows. The element's own offset depends only on earlier elements,
        // so the order has no effect on base.
        float base = smoothedOffset(element);
        addOffset(element, used - pending[i] + amount);
        return element.region.down ? base + used : base - used;
    }

    /** appendOffset under the name the world's notices call it by. */
    float anchorY(HudElement element, float amount) {
        return appendOffset(element, amount);
    }

    /** The eased on-screen position the smoothing accumulates into (frame-cached). */
    float smoothedOffset(HudElement element) {
        int i = element.ordinal();
        // The advance runs at most once per frame, so repeated reads don't ease several times. A
        // NaN value always recomputes.
        if (cacheFrame[i] == frame && !Float.isNaN(smoothed[i])) {
            return smoothed[i];
        }
        cacheFrame[i] = frame;
        float target = stackOffset(element);
        float current = smoothed[i];
        float next;
        if (!Float.isNaN(current) && age[i] <= 2) {
            // Frame-rate independent easing at rate 14/s. At dt = 1/60 it covers about 21% of the
            // remaining distance. Negative dt is treated as 0.
            next = current + (target - current) * (1f - (float) Math.exp(-Math.max(dt, 0f) * 14f));
        } else {
            // Reset by a resize or claimed again after a pause: jump straight to the target.
            next = target;
        }
        smoothed[i] = next;
        return next;
    }

    /** Report a just-drawn rect so next frame can detect real layout collisions. */
    void addRect(float left, float top, float right, float bottom) {
        // At most 8 rects per frame; further reports are silently dropped.
        if (rectCount == rects.length) return;
        float[] r = rects[rectCount++];
        r[0] = left; r[1] = top; r[2] = right; r[3] = bottom;
    }

    /**
     * Collision avoidance: if an element's span would overlap a drawn rect from this
     * frame or the previous one, moves its top just below that rect (half a gap).
     */
    float avoidRects(float left, float right, float top, float h) {
        // Check this frame's rects first, then last frame's.
        for (int pass = 0; pass < 2; pass++) {
            float[][] set = pass == 0 ? rects : prevRects;
            int count = pass == 0 ? rectCount : prevRectCount;
            for (int i = 0; i < count; i++) {
                float[] r = set[i];
                // Strict comparisons, so rects that only touch do not collide. The top moves
                // during the scan, and later rects are tested against the moved top.
                if (right > r[0] && left < r[2] && top + h > r[1] && top < r[3])
                    top = r[3] + gap() * 0.5f; // snap straight below the collider
            }
        }
        return top;
    }

    /**
     * This element's target offset from its anchor: the sum of the heights + gaps of
     * every EARLIER element in the same column that is currently occupying space. That
     * accumulation is what keeps elements from overlapping. Offsets are measured along
     * the anchor's direction (down for top anchors, up for the bottom anchors).
     */
    float stackOffset(HudElement element) {
        Anchor col = element.region;
        float base = anchorBase(col);
        float sum = 0f;
        for (int i = 0; i < element.ordinal(); i++) {
            if (ELEMENTS[i].region != col) continue;
            // An earlier element that has not claimed yet this frame still counts with last
            // frame's claim through decaying. This keeps the result independent of call order
            // within a frame. Values of 0.5 or below are treated as empty.
            float v = hadBump[i] ? pending[i] : decaying[i];
            if (v > 0.5f) sum += v + gap();
        }
        return col.down ? base + sum : base - sum;
    }

    /** Free room left for an element in its column: the distance from its stack offset to
     *  the opposing stack (or to the screen middle for the center columns). */
    float elementY(HudElement element) {
        float dist = stackOffset(element);
        return switch (element.region) {
            // The room stops 120*scale above the screen middle. At 1080 px tall and scale 1 that
            // is 420 minus the stack offset.
            case TOP_CENTER -> game.height / 2f - 120f * scale - dist;
            case TOP_LEFT -> stackedOffset(Anchor.BOTTOM_LEFT) - gap() - dist;
            case TOP_RIGHT -> stackedOffset(Anchor.BOTTOM_RIGHT) - gap() - dist;
            case CROSSHAIR_BELOW -> stackedOffset(Anchor.BOTTOM_CENTER) - gap() - dist;
            // Bottom-center room ends 60*scale below the screen middle. At 1080 px and scale 1,
            // the limit is 600 from the top.
            case BOTTOM_CENTER -> dist - (game.height / 2f + 60f * scale);
            case BOTTOM_LEFT -> dist - stackedOffset(Anchor.TOP_LEFT) - gap();
            case BOTTOM_RIGHT -> dist - stackedOffset(Anchor.TOP_RIGHT) - gap();
        };
    }

    /** Every occupying stack depth in a column, gaps included, for column-mates to
     *  position against instead of the screen edge. */
    float stackedOffset(Anchor col) {
        float base = anchorBase(col);
        float sum = 0f;
        boolean any = false;
        for (int i = 0; i < elementCount; i++) {
            if (ELEMENTS[i].region != col) continue;
            float v = hadBump[i] ? pending[i] : decaying[i];
            // The gap goes only between occupied elements, not after the last one as in
            // stackOffset.
            if (v > 0.5f) { sum += (any ? gap() : 0f) + v; any = true; }
        }
        return col.down ? base + sum : base - sum;
    }

    float anchorBase(Anchor col) {
        return switch (col) {
            case TOP_CENTER -> 8f * scale;
            case TOP_LEFT -> 20f * scale;
            case TOP_RIGHT -> 17f * scale;
            case CROSSHAIR_BELOW -> game.height / 2f + 70f * scale;
            // Bottom columns start near the screen bottom and grow upward. At 1080 px and scale 1
            // the base is 1054.
            case BOTTOM_CENTER, BOTTOM_LEFT, BOTTOM_RIGHT -> game.height - 26f * scale;
        };
    }

    /** Spacing between stacked elements. */
    float gap() {
        return 12f * scale;
    }

    /** Width for the corner info columns. */
    float sideColumnWidth() {
        float flank = game.width / 2f - 380f * scale;
        // Clamped to 160..520 times scale. At 1920 px wide and scale 1 the flank is 580, so the
        // width is 520.
        return Math.max(160f * scale, Math.min(flank, 520f * scale));
    }

    /** Usable width for headline toasts. */
    float mainWidth() {
        // While the right-hand stack holds content the banner narrows; otherwise it uses 90%.
        boolean rightStackTall = stackedOffset(Anchor.TOP_RIGHT)
                - anchorBase(Anchor.TOP_RIGHT) > 40f * scale;
        // At 1920 px and scale 1 the narrowed width is max(960, 1160) = 1160; the full width is
        // 1728.
        return rightStackTall ? Math.max(game.width * 0.5f, game.width - 760f * scale)
                : game.width * 0.9f;
    }

    /** Usable width for the chat column. */
    float chatWidth() {
        float flank = game.width / 2f - 330f * scale - 28f * scale;
        // At 1920 px and scale 1 the flank is 602, clamped to 400. The floor is 220*scale.
        return Math.max(220f * scale, Math.min(400f * scale, flank));
    }

    /** Snapshot of every element's current stack position, for the HudStormTester log. */
    String describe() {
        StringBuilder b = new StringBuilder();
        for (HudElement e : ELEMENTS) {
            int i = e.ordinal();
            float v = hadBump[i] ? pending[i] : decaying[i];
            // Unoccupied elements are left out of the log.
            if (v <= 0.5f) continue;
            float d = stackOffset(e);
            // Printed as a top-bottom span in screen coordinates: down columns span d..d+v, up
            // columns span d-v..d.
            b.append(e.name()).append(' ')
                    .append(Math.round(e.region.down ? d : d - v)).append('-')
                    .append(Math.round(e.region.down ? d + v : d)).append(' ');
        }
        return b.toString().trim();
    }
}
