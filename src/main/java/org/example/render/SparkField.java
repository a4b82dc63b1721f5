package org.example.render;

import org.joml.Vector3f;

/**
 * Collects point-light sparks each frame and keeps the most salient ones, up to a budget,
 * for drawing. Burst sparks live for a set time and fade out with their age.
 */
public final class SparkField {
    /**
     * Also the capacity of pointData and pointColors. flush() clamps budget to it, so raising
     * budget above 32 still shows at most 32 points.
     */
    public static final int DEFAULT_BUDGET = 32;
    private static final int QUEUE_CAPACITY = 256;
    private static final int BURST_CAPACITY = 64;

    /**
     * Read only by flush(), which clamps it to 0..DEFAULT_BUDGET; zero or a negative value shows
     * nothing.
     */
    public static int budget = DEFAULT_BUDGET;
    /** Below 1, dims new bursts and lets them live longer. */
    public static float density = 1f;

    /**
     * Holds four floats per visible point (x, y, z, size), and pointColors holds three (r, g, b).
     * Only the first visibleCount entries are current after flush().
     */
    static final float[] pointData = new float[DEFAULT_BUDGET * 4];
    static final float[] pointColors = new float[DEFAULT_BUDGET * 3];
    static int visibleCount;

    // Candidates pushed this frame; flush() keeps the most salient ones.
    private static final float[] queueX = new float[QUEUE_CAPACITY];
    private static final float[] queueY = new float[QUEUE_CAPACITY];
    private static final float[] queueZ = new float[QUEUE_CAPACITY];
    private static final float[] queueSize = new float[QUEUE_CAPACITY];
    private static final float[] queueR = new float[QUEUE_CAPACITY];
    private static final float[] queueG = new float[QUEUE_CAPACITY];
    private static final float[] queueB = new float[QUEUE_CAPACITY];
    private static final float[] queueScore = new float[QUEUE_CAPACITY];
    private static int queueCount;

    // Age-driven sparks; dead ones are swap-removed.
    private static final float[] burstX = new float[BURST_CAPACITY];
    private static final float[] burstY = new float[BURST_CAPACITY];
    private static final float[] burstZ = new float[BURST_CAPACITY];
    private static final float[] burstSize = new float[BURST_CAPACITY];
    private static final float[] burstR = new float[BURST_CAPACITY];
    private static final float[] burstG = new float[BURST_CAPACITY];
    private static final float[] burstB = new float[BURST_CAPACITY];
    private static final float[] burstAge = new float[BURST_CAPACITY];
    private static final float[] burstLife = new float[BURST_CAPACITY];
    private static int burstCount;
    private static int burstCursor;   // round-robin victim when the bursts are full

    private static float eyeX;
    private static float eyeY;
    private static float eyeZ;

    private SparkField() {}

    /**
     * Ages every live burst spark by {@code dt}, drops the expired ones and queues the
     * rest with a fade that follows their age. Call once per frame, before anything more
     * is queued; {@code eye} is remembered for the salience test in {@link #queuePoint}.
     */
    public static void update(float dt, Vector3f eye) {
        // This clears last frame's candidates, which is why update() must run first: anything
        // queued earlier in the frame is discarded.
        queueCount = 0;
        eyeX = eye.x;
        eyeY = eye.y;
        eyeZ = eye.z;
        for (int i = 0; i < burstCount; i++) {
            burstAge[i] += dt;
            if (burstAge[i] >= burstLife[i]) {
                burstCount--;   // swap-remove: the last live spark takes this slot
                burstX[i] = burstX[burstCount];
                burstY[i] = burstY[burstCount];
                burstZ[i] = burstZ[burstCount];
                burstSize[i] = burstSize[burstCount];
                burstR[i] = burstR[burstCount];
                burstG[i] = burstG[burstCount];
                burstB[i] = burstB[burstCount];
                burstAge[i] = burstAge[burstCount];
                burstLife[i] = burstLife[burstCount];
                // Revisit this slot, because the spark moved in from the end has not been aged yet
                // this frame.
                i--;
                continue;
            }
            // k stays in 0..1 because expired sparks were removed above. That removal also keeps a
            // zero life from reaching this division.
            float k = burstAge[i] / burstLife[i];   // 0..1 across the spark's life
            // Fade is (1 - k)^1.5 times a ramp that starts at 0.4 and reaches 1 after 0.015 s of
            // age. At k = 0.5 the tail part gives about 0.35.
            float fade = (1f - k) * (float) Math.sqrt(1f - k) * Math.min(1f, burstAge[i] * 40f + 0.4f);
            // Size shrinks to three quarters over the spark's life.
            queuePoint(burstX[i], burstY[i], burstZ[i], burstSize[i] * (0.75f + 0.25f * (1f - k)),
                    burstR[i] * fade, burstG[i] * fade, burstB[i] * fade);
        }
        // Keeps the round-robin cursor bounded; spawnBurst() also takes it modulo the capacity.
        if (burstCursor >= BURST_CAPACITY) {
            burstCursor = 0;
        }
    }

    /** Queues a spark whose colour is a linear-space RGB tint scaled by {@code intensity}. */
    public static void queueTintedPoint(float x, float y, float z, float size, int rgb, float intensity) {
        queuePoint(x, y, z, size,
                channelSquared(rgb, 16) * intensity,
                channelSquared(rgb, 8) * intensity,
                channelSquared(rgb, 0) * intensity);
    }

    /**
     * Offers a spark; flush() keeps the {@link #budget} most salient by
     * colour-energy * size (nearer makes more salient) of everything pushed this frame.
     */
    public static void queuePoint(float x, float y, float z, float size,
                                  float r, float g, float b) {
        // Skip sparks too small or too faint to matter.
        if (size <= 0.1f || r + g + b <= 0.01f) {
            return;
        }
        float dx = x - eyeX, dy = y - eyeY, dz = z - eyeZ;
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Energy times size, divided by a falloff on the distance from the eye of the last
        // update() to the spark's nearest edge. An eye inside the spark counts as distance 0.
        // Example: r+g+b = 1.5, size 2, dist 22 gives 3 / (1 + 20 * 0.15) = 0.75.
        float score = (r + g + b) * size / (1f + Math.max(0f, dist - size) * 0.15f);
        // Skip sparks whose nearest edge is more than 120 units away.
        if (dist - size > 120f) {
            return;
        }
        int slot;
        if (queueCount < QUEUE_CAPACITY) {
            slot = queueCount++;
        } else {
            // The queue is full, so scan for the weakest entry. A newcomer replaces it only when
            // strictly more salient, so ties keep the earlier spark.
            slot = 0;
            for (int j = 1; j < QUEUE_CAPACITY; j++) {
                if (queueScore[j] < queueScore[slot]) {
                    slot = j;
                }
            }
            if (queueScore[slot] >= score) {
                return;     // even the weakest queued spark matters at least as much
            }
        }
        queueX[slot] = x;
        queueY[slot] = y;
        queueZ[slot] = z;
        queueSize[slot] = size;
        queueR[slot] = r;
        queueG[slot] = g;
        queueB[slot] = b;
        queueScore[slot] = score;
    }

    /** Adds an age-fading spark that lives {@code life} seconds at {@code x,y,z}. */
    public static void spawnBurst(float x, float y, float z, float size, int rgb,
                                   float intensity, float life) {
        // A new spark takes the next free slot. Once full, an overwritten slot loses its old spark
        // whatever life it had left.
        int slot;
        if (burstCount < BURST_CAPACITY) {
            slot = burstCount++;
        } else {
            // Full: overwrite slots round-robin.
            slot = (burstCursor++) % BURST_CAPACITY;
        }
        if (density < 1f) {
            // Dim the spark and let it live longer (at most twice as long).
            intensity *= density;
            // Example: density 0.8 gives 0.8x intensity and 1.25x life; density 0.25 gives 0.25x
            // intensity and, capped, 2x life.
            life /= Math.max(0.5f, density);
        }
        burstX[slot] = x;
        burstY[slot] = y;
        burstZ[slot] = z;
        burstSize[slot] = size;
        burstAge[slot] = 0f;
        burstLife[slot] = life;
        burstR[slot] = channelSquared(rgb, 16) * intensity;
        burstG[slot] = channelSquared(rgb, 8) * intensity;
        burstB[slot] = channelSquared(rgb, 0) * intensity;
    }

    /**
     * The round-robin cursor keeps its value.
     */
    public static void reset() {
        // Clears the visible points, the live bursts and the queue.
        visibleCount = 0;
        burstCount = 0;
        queueCount = 0;
    }

    /**
     * Copies up to the clamped budget of queued candidates into pointData and pointColors and sets
     * visibleCount. When more were queued than fit, the kept ones end up first in descending
     * score; otherwise they stay in push order.
     */
    public static void flush() {
        int clamped = Math.clamp(budget, 0, DEFAULT_BUDGET);
        int count = Math.min(clamped, queueCount);
        if (queueCount > clamped) {
            // Keep the `count` most salient by selection (no sort; counts are tiny).
            for (int i = 0; i < count; i++) {
                int best = i;
                // At most 32 passes over at most 256 entries.
                for (int j = i + 1; j < queueCount; j++) {
                    if (queueScore[j] > queueScore[best]) {
                        best = j;
                    }
                }
                if (best != i) {
                    swapQueued(i, best);
                }
            }
        }
        for (int i = 0; i < count; i++) {
            pointData[i * 4] = queueX[i];
            pointData[i * 4 + 1] = queueY[i];
            pointData[i * 4 + 2] = queueZ[i];
            pointData[i * 4 + 3] = queueSize[i];
            pointColors[i * 3] = queueR[i];
            pointColors[i * 3 + 1] = queueG[i];
            pointColors[i * 3 + 2] = queueB[i];
        }
        visibleCount = count;
    }

    /**
     * Squares the 0..1 channel value, e.g. 0x80 gives 0.502, squared 0.252.
     */
    private static float channelSquared(int rgb, int shift) {
        float value = ((rgb >> shift) & 0xFF) / 255f;
        return value * value;
    }

    /**
     * All eight parallel arrays must move together, or a spark's position, colour and score would
     * come apart.
     */
    private static void swapQueued(int i, int j) {
        float t;
        t = queueX[i]; queueX[i] = queueX[j]; queueX[j] = t;
        t = queueY[i]; queueY[i] = queueY[j]; queueY[j] = t;
        t = queueZ[i]; queueZ[i] = queueZ[j]; queueZ[j] = t;
        t = queueSize[i]; queueSize[i] = queueSize[j]; queueSize[j] = t;
        t = queueR[i]; queueR[i] = queueR[j]; queueR[j] = t;
        t = queueG[i]; queueG[i] = queueG[j]; queueG[j] = t;
        t = queueB[i]; queueB[i] = queueB[j]; queueB[j] = t;
        t = queueScore[i]; queueScore[i] = queueScore[j]; queueScore[j] = t;
    }
}
