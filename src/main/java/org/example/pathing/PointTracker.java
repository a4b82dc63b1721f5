package org.example.pathing;

import java.util.Arrays;

/**
 * Tracks per-slot (pressure, x, y) samples and reports whether a slot is
 * holding. A slot holds when it has stayed near its anchor longer than
 * {@link #FLICK_THRESHOLD}, or when the oldest sample in its full history
 * ring lies within {@link #HIT_RADIUS} of the current position without a
 * pressure drop of {@link #MIN_IMPROVEMENT} or more.
 */
public final class PointTracker {

    /** Interval between history samples. */
    public static final float TIME_STEP = 0.25f;

    /** Added to a non-zero hold time by {@link #getHoldScore(int)}. */
    public static final float HOLD_OFFSET = 2.0f;

    /** Minimum pressure drop required to advance the anchor. */
    public static final float MIN_IMPROVEMENT = 1.0f;

    /** Radius around the oldest history sample within which the slot counts as oscillating. */
    public static final float HIT_RADIUS = 1.5f;

    /** Distance from the anchor beyond which the anchor is moved. */
    public static final float MAX_DRIFT = 6.0f;

    /** Samples at or below this pressure reset the slot. */
    public static final float MIN_PRESSURE = 2.5f;

    /** Contiguous still time above which a point counts as held on its own. */
    public static final float FLICK_THRESHOLD = 5.0f;

    /** Ring buffer length per slot: eight steps plus the current sample. */
    static final int HISTORY_SIZE = Math.round(8.0f) + 1;

    private final float[] histZ;
    private final float[] histX;
    private final float[] histY;
    private final float[] timer;
    private final float[] holdTime;
    private final float[] anchorX;
    private final float[] anchorY;
    private final float[] bestScore;
    private final float[] stillTime;
    private final int[] histCount;
    private final int[] histHead;

    public PointTracker(int capacity) {
        // Slot-major layout: slot s owns indices s * 9 through s * 9 + 8.
        histZ = new float[capacity * HISTORY_SIZE];
        histX = new float[capacity * HISTORY_SIZE];
        histY = new float[capacity * HISTORY_SIZE];
        timer = new float[capacity];
        holdTime = new float[capacity];
        anchorX = new float[capacity];
        anchorY = new float[capacity];
        bestScore = new float[capacity];
        stillTime = new float[capacity];
        histCount = new int[capacity];
        histHead = new int[capacity];
        // The maximum value makes the first sample of a slot always move the anchor.
        Arrays.fill(bestScore, Float.MAX_VALUE);
    }

    public int size() { return timer.length; }

    public void resetSlot(int slot) {
        histCount[slot] = 0;
        histHead[slot] = 0;
        timer[slot] = 0f;
        holdTime[slot] = 0f;
        stillTime[slot] = 0f;
        // Anchors are left as they are; the reset best score forces the next sample to set new
        // ones.
        bestScore[slot] = Float.MAX_VALUE;
    }

    public void reset() {
        Arrays.fill(histCount, 0);
        Arrays.fill(histHead, 0);
        Arrays.fill(timer, 0f);
        Arrays.fill(holdTime, 0f);
        Arrays.fill(stillTime, 0f);
        Arrays.fill(bestScore, Float.MAX_VALUE);
    }

    /**
     * Feed a new pressure sample for one contact.
     *
     * @return whether the slot is currently holding.
     */
    public boolean update(int slot, float dt, float x, float y, float pressure) {
        if (pressure <= MIN_PRESSURE) {
            resetSlot(slot);
            return false;
        }

        float dx = x - anchorX[slot];
        float dy = y - anchorY[slot];
        // Squared distances avoid a square root: drift beyond 6.0 means dx² + dy² > 36.
        boolean moved = pressure < bestScore[slot] - MIN_IMPROVEMENT
                || (dx * dx + dy * dy) > MAX_DRIFT * MAX_DRIFT;

        if (moved) {
            bestScore[slot] = pressure;
            anchorX[slot] = x;
            anchorY[slot] = y;
            stillTime[slot] = 0f;
        } else {
            stillTime[slot] += dt;
        }
        boolean flick = stillTime[slot] > FLICK_THRESHOLD;

        timer[slot] -= dt;
        if (timer[slot] <= 0f) {
            // Keeping the remainder holds sampling on the 0.25 grid; after a large dt (0.1 - 0.6 +
            // 0.25 = -0.25) the timer restarts at 0.25, so one call adds at most one sample.
            timer[slot] += TIME_STEP;
            if (timer[slot] <= 0f) timer[slot] = TIME_STEP;

            int base = slot * HISTORY_SIZE;
            int h = histHead[slot];
            histZ[base + h] = pressure;
            histX[base + h] = x;
            histY[base + h] = y;
            histHead[slot] = (h + 1) % HISTORY_SIZE;
            if (histCount[slot] < HISTORY_SIZE) histCount[slot]++;
        }

        // Oscillation: once the ring is full, compare against the oldest
        // sample; pressure has not dropped much and the position is close.
        boolean osc = false;
        // A timer of zero samples on the first call, so nine samples take 2.0 s.
        if (histCount[slot] >= HISTORY_SIZE) {
            int base = slot * HISTORY_SIZE;
            // Once the ring is full, the head is the next slot to overwrite, so it holds the
            // oldest sample, eight steps (2.0 s) before the newest.
            int i = base + histHead[slot];
            float dz = histZ[i] - pressure;
            float ddx = x - histX[i];
            float ddy = y - histY[i];
            osc = (dz < MIN_IMPROVEMENT) && (ddx * ddx + ddy * ddy) < (HIT_RADIUS * HIT_RADIUS);
        }

        boolean holding = osc || flick;
        if (holding) {
            holdTime[slot] += dt;
        } else {
            // Hold time counts only consecutive holding calls.
            holdTime[slot] = 0f;
        }
        return holding;
    }

    public float getHoldScore(int slot) {
        // For example, 0.5 held gives 2.5.
        return holdTime[slot] > 0f ? holdTime[slot] + HOLD_OFFSET : 0f;
    }

    public boolean isHolding(int slot) {
        return holdTime[slot] > 0f;
    }

    public boolean isDwelling(int slot) {
        return stillTime[slot] > FLICK_THRESHOLD;
    }
}
