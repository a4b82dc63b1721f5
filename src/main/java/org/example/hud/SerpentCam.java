package org.example.hud;

import java.util.Arrays;
import java.util.Locale;

/** Debug harnesses for the serpent camera: the camera override ({@link #applyOverride}) and the
 *  spine-shape metrics ({@link SpineMetrics}). The switches are read from system properties. */
final class SerpentCam {

    private SerpentCam() {}

    /** "cragnarok.cleanCam" enables the override; "cragnarok.serpentCam" is a comma-separated
     *  float list (null when the property is unset or blank). */
    static final boolean cleanCam = Boolean.getBoolean("cragnarok.cleanCam");
    /**
     * A non-numeric entry makes Float.parseFloat throw during static initialisation of this class.
     */
    static final float[] serpentCam = parseFloats(System.getProperty("cragnarok.serpentCam"));
    /** Enables the spine-shape metrics. */
    static final boolean serpentMetrics = Boolean.getBoolean("cragnarok.serpentMetrics");

    /** With cleanCam set, copies the first five values of {@code e} into the serpent rig's camera
     *  override; returns {@code e} unchanged. */
    static float[] applyOverride(Game game, float[] e) {
        // e needs at least five values. They are copied into a new array, so later writes to e do
        // not move the camera.
        if (cleanCam && e != null)
            game.camera.override.pose = new float[]{e[0], e[1], e[2], e[3], e[4]};
        return e;
    }

    static float[] parseFloats(String s) {
        if (s == null || s.isBlank()) return null;
        String[] t = s.split(",");
        float[] a = new float[t.length];
        for (int i = 0; i < t.length; i++) a[i] = Float.parseFloat(t[i].trim());
        return a;
    }

    /** Spine-shape metrics: a finite-difference accumulator over sampled spine bones. Two
     *  measures: spacing uniformity across links (length/mean per link) and body bend (max angle
     *  between successive frames' link headings, plus per-link jerk), with the worst cases named
     *  by link + frame. Jerk values also go into a 64-bin log-spaced histogram so the p99 tail is
     *  visible, not just mean/max. Pure observer: reads only the position buffers handed in. */
    static final class SpineMetrics {
        private final int n;
        // jerk-tail histogram: bin = log10(1+jerk) * 8 (8 bins per decade), clamped to the top bin
        private static final int HIST_BINS = 64;
        private final double[] jerkHistogram = new double[HIST_BINS];
        private int frameCount;
        private double sumDev, sumSqDev, maxSpread;
        private long spacingSamples;
        private double jerkSum, maxJerk, maxTurn;
        private int maxTurnLink = -1, maxTurnFrame, maxJerkLink = -1, maxJerkFrame,
                maxSpreadLink = -1, maxSpreadFrame;
        private long jerkCount;
        /**
         * A ring buffer indexed by frameCount % 4, because the third difference needs the current
         * frame plus three earlier ones.
         */
        private final float[][] dir = new float[4][]; // unit link vectors, last 4 frames
        private final float[] dt = new float[4];

        SpineMetrics(int bones) {
            n = bones;
            // A spine of n bones has n - 1 links, with x, y, z stored per link.
            for (int i = 0; i < 4; i++) dir[i] = new float[(n - 1) * 3];
        }

        /**
         * The dir/dt ring is not cleared, but frameCount restarts at 0, so jerk is not computed
         * again until four new frames have filled it.
         */
        void reset() {
            frameCount = 0;
            sumDev = sumSqDev = maxSpread = 0;
            spacingSamples = 0;
            jerkSum = jerkCount = 0;
            maxJerk = maxTurn = 0;
            maxSpreadLink = maxJerkLink = maxTurnLink = -1;
            Arrays.fill(jerkHistogram, 0.0);
        }

        /** One rendered spine (bone positions in sx/sy/sz); valid==null = all bones valid. */
        void addFrame(float[] sx, float[] sy, float[] sz, boolean[] valid, float frameDt) {
            // The return comes before frameCount advances, so a skipped frame leaves the ring and
            // frame numbering untouched.
            if (frameDt <= 0) return; // frames without elapsed time carry no motion
            final float[] d = dir[frameCount % 4];
            final float[] len = new float[n - 1];
            dt[frameCount % 4] = frameDt;
            double sum = 0;
            int cnt = 0;
            for (int i = 0; i < n - 1; i++) {
                float dx = sx[i] - sx[i + 1], dy = sy[i] - sy[i + 1], dz = sz[i] - sz[i + 1];
                float L = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                len[i] = L;
                // A near-zero link gets a zero vector instead of dividing by almost nothing.
                float inv = L < 1e-5f ? 0f : 1f / L;
                d[i * 3] = dx * inv; d[i * 3 + 1] = dy * inv; d[i * 3 + 2] = dz * inv;
                // A link joins the spacing statistics only when both of its end bones are valid.
                if (valid == null || (valid[i] && valid[i + 1])) { sum += L; cnt++; }
            }
            // spacing spread: all the same spacing → length/mean is 1.0 on every link
            if (cnt > 0) {
                double mean = sum / cnt;
                for (int i = 0; i < n - 1; i++) {
                    if (valid != null && !(valid[i] && valid[i + 1])) continue;
                    // Lengths 1, 1, 2 have mean 4/3, giving deviations -0.25, -0.25 and +0.5.
                    double dev = len[i] / mean - 1.0;
                    sumDev += dev;
                    sumSqDev += dev * dev;
                    if (Math.abs(dev) > maxSpread) { maxSpread = Math.abs(dev); maxSpreadLink = i; maxSpreadFrame = frameCount; }
                    spacingSamples++;
                }
            }
            frameCount++;
            // link jerk: 3rd difference of the unit link vectors (how fast the BEND changes)
            if (frameCount >= 4) {
                final float[] c = dir[(frameCount - 1) % 4], b1 = dir[(frameCount - 2) % 4],
                        b2 = dir[(frameCount - 3) % 4], b3 = dir[(frameCount - 4) % 4];
                // The step is the mean of the last three frame intervals, and the third difference
                // is divided by its cube.
                float h = (dt[(frameCount - 1) % 4] + dt[(frameCount - 2) % 4] + dt[(frameCount - 3) % 4]) / 3f;
                for (int i = 0; i < n - 1; i++) {
                    if (valid != null && !(valid[i] && valid[i + 1])) continue;
                    // The weights 1, -3, 3, -1 form the third backward difference across the four
                    // stored frames.
                    double jx = c[i * 3] - 3 * b1[i * 3] + 3 * b2[i * 3] - b3[i * 3];
                    double jy = c[i * 3 + 1] - 3 * b1[i * 3 + 1] + 3 * b2[i * 3 + 1] - b3[i * 3 + 1];
                    double jz = c[i * 3 + 2] - 3 * b1[i * 3 + 2] + 3 * b2[i * 3 + 2] - b3[i * 3 + 2];
                    double jerk = Math.sqrt(jx * jx + jy * jy + jz * jz) / (h * h * h);
                    // heading turn this link made in one frame (|Δv| → angle between unit vectors)
                    double dvx = c[i * 3] - b1[i * 3];
                    double dvy = c[i * 3 + 1] - b1[i * 3 + 1];
                    double dvz = c[i * 3 + 2] - b1[i * 3 + 2];
                    double dv = Math.sqrt(dvx * dvx + dvy * dvy + dvz * dvz);
                    // dv is the chord between two unit vectors, and the angle is 2·asin(dv/2). For
                    // example, dv = 2 gives π. The min guards against rounding pushing the
                    // argument above 1.
                    double turn = 2 * Math.asin(Math.min(1.0, dv / 2.0));
                    if (turn > maxTurn) { maxTurn = turn; maxTurnLink = i; maxTurnFrame = frameCount - 1; }
                    jerkSum += jerk;
                    if (jerk > maxJerk) { maxJerk = jerk; maxJerkLink = i; maxJerkFrame = frameCount - 1; }
                    // For example, jerk 99 gives log10(100)·8 = 16, so bin 16. Anything from about
                    // 10^8 up lands in the top bin.
                    jerkHistogram[Math.min(HIST_BINS - 1, (int) (Math.log10(1 + jerk) * 8))]++;
                    jerkCount++;
                }
            }
        }

        /** Upper bin edge of the bin holding the q-quantile of observed jerk (ceil: nearest-rank). */
        private double jerkPercentile(double q) {
            // Nearest rank: with 150 samples and q = 0.99, need = ceil(148.5) = 149.
            long need = (long) Math.ceil(jerkCount * q), acc = 0;
            for (int b = 0; b < HIST_BINS; b++) {
                acc += (long) jerkHistogram[b];
                // This returns the bin's upper edge, which is why the report prints the p99 as
                // "<".
                if (acc >= need) return Math.pow(10, (b + 1) / 8.0) - 1;
            }
            return maxJerk;
        }

        String describe(String s) {
            double mean = spacingSamples == 0 ? 0 : sumDev / spacingSamples;
            // The variance is E[x²] − mean², clamped at 0 so rounding cannot produce the square
            // root of a negative number.
            double std = spacingSamples == 0 ? 0
                    : Math.sqrt(Math.max(0, sumSqDev / spacingSamples - mean * mean));
            return String.format(Locale.ROOT,
                    "SPINE %s frames %d | spacing spread (std of len/mean) %.4f max %.3f | "
                            + "link jerk mean %.1f p99 <%.0f max %.0f rad/s^3 | "
                            + "max link turn %.2f deg/frame (link %d frame %d; "
                            + "max jerk link %d frame %d; max spacing link %d frame %d)",
                    s, frameCount, std, maxSpread,
                    jerkCount == 0 ? 0 : jerkSum / jerkCount, jerkPercentile(0.99), maxJerk,
                    Math.toDegrees(maxTurn), maxTurnLink, maxTurnFrame,
                    maxJerkLink, maxJerkFrame, maxSpreadLink, maxSpreadFrame);
        }
    }
}
