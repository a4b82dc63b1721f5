package org.example.audio;

import java.util.Arrays;

/** Gain-envelope ducking, a muffling duck filter and a lookahead limiter for the music bus. */
final class Mixer {
    private static final float SAMPLE_RATE = 44100f;

    // ---- 8-slot best-envelope gain computer ------------------------------------------------
    // The per-sample target gain is the min over all active envelopes.
    private static final int COMB_SLOTS = 8;
    /**
     * Linear depth per slot, where 1 means no attenuation; a slot whose frames count is 0 or less
     * is free.
     */
    private final float[] gains = new float[COMB_SLOTS];
    private final int[] frames = new int[COMB_SLOTS];
    private float gain = 1f, accumulatedGain = 0f;
    private static final float ATTACK_COEF = coefficientFor(0.012), RELEASE_COEF = coefficientFor(0.17);
    private long lowFrames, totalFrames;

    /** When true, gated envelopes under 6 dB shrink as the accumulated reduction grows. */
    boolean budgetEnabled = true;

    /** Adds an ungated attenuation envelope. */
    void addGain(float amount, float seconds) {
        addGain(amount, seconds, false);
    }

    /** Adds an attenuation envelope of {@code db} dB lasting {@code seconds}; at every instant
     *  the deepest active envelope wins. */
    void addGain(float db, float seconds, boolean gated) {
        if (!(db > 0.05f && seconds > 0)) return; // NaN is rejected too
        // Capped at 40 dB, so a slot's depth never falls below 0.01.
        db = Math.min(db, 40f);
        // Gated envelopes under 6 dB shrink once the accumulated reduction passes 3 dB.
        if (gated && budgetEnabled && db < 6f)
            db /= 1f + Math.max(0f, accumulatedGain - 3f) / 3f; // 6→2x 9→3x 12→4x 15→5x …
        // Counted even when enabled is false, and only after any gating shrink.
        accumulatedGain += db;
        if (db < 0.3f) return; // too small to hear, but still counted above
        float depth = (float) Math.pow(10, -db / 20);
        // Capped at 10 s, which is 441,000 samples.
        int n = (int) (Math.min(seconds, 10f) * SAMPLE_RATE);
        // Take the first free slot. Otherwise evict the shallowest (largest gain), and among equal
        // gains the one closest to expiry.
        int pick = -1;
        for (int i = 0; i < COMB_SLOTS; i++) {
            if (frames[i] <= 0) { pick = i; break; }
            if (pick < 0 || gains[i] > gains[pick]
                    || gains[i] == gains[pick] && frames[i] < frames[pick]) pick = i;
        }
        // Keep a live slot that is already deeper and lasts at least as long.
        if (frames[pick] > 0 && gains[pick] < depth && frames[pick] >= n) return;
        gains[pick] = depth;
        frames[pick] = n;
    }

    float level() { return gain; }

    /** Fraction of rendered frames where the gain sat below -1 dB. */
    double budgetFraction() { return totalFrames == 0 ? 0 : (double) lowFrames / totalFrames; }

    /** Render one block's worth of gain: per-sample min across active slots, a faster attack
     *  toward deeper dips and a slower release. The returned buffer is reused by applyEnvelope. */
    float[] render(int n) {
        // n must not exceed 512, the length of the shared envelope buffer.
        for (int i = 0; i < n; i++) {
            float target = 1f;
            for (int k = 0; k < COMB_SLOTS; k++) if (frames[k] > 0) { frames[k]--; target = Math.min(target, gains[k]); }
            // One-pole smoothing with a 12 ms constant toward deeper targets and 170 ms back up.
            gain += (target - gain) * (target < gain ? ATTACK_COEF : RELEASE_COEF);
            envelope[i] = gain;
            if (gain < 0.891f) lowFrames++; // below -1 dB
        }
        totalFrames += n;
        // The accumulated reduction bleeds away with a 1.5 s time constant.
        accumulatedGain *= (float) Math.exp(-n / (SAMPLE_RATE * 1.5f));
        // The caller gets the internal array, and the next render overwrites it.
        return envelope;
    }

    /** Apply the envelope from the last render() pass to both channels. */
    void applyEnvelope(float[] left, float[] right, int n) {
        // n should not exceed the n of the last render; past that the envelope holds older values.
        for (int i = 0; i < n; i++) { left[i] *= envelope[i]; right[i] *= envelope[i]; }
    }
    private final float[] envelope = new float[512];

    // ---- muffling duck ---------------------------------------------------------------------
    private float decay = coefficientFor(1.0);   // per-sample recovery coefficient
    private float crackle, phase1, phase2;

    /** Muffles and lowers the music by {@code level} (0..1): a quick dip, a hold, then an
     *  exponential recovery. Strong hits add a short crackle. */
    void startDuck(float level) {
        if (!(level > 0.01f)) return; // NaN is rejected here too
        float t = Math.min(1, level);
        // This compares with the deeper of the level reached so far and duckTarget, so a weaker
        // hit during a dip only extends the hold and keeps the running dip.
        if (t <= Math.max(duckLevel, duckTarget)) { // not deeper than the current duck:
            // Hold is 0.08 + 0.20·t seconds, which is 0.28 s (12,348 samples) at t = 1.
            holdFrames = Math.max(holdFrames, (int) ((0.08 + 0.20 * t) * SAMPLE_RATE)); // just extend hold
            return;
        }
        // The dip starts from the current level and lasts DIP_LENGTH samples, 30 ms.
        duckTarget = t; duckStart = duckLevel; dipFrames = DIP_LENGTH;
        holdFrames = (int) ((0.08 + 0.20 * t) * SAMPLE_RATE); // the hit then the tail
        // Recovery time scales with hit strength.
        decay = coefficientFor(0.30 + 0.60 * t);
        // Only strong hits get a crackle pop.
        if (t >= 0.45f) crackle = Math.max(crackle, 0.008f * t);
    }

    /** Current duck depth, 0..1. */
    float concussion() { return duckLevel; }

    /** Applies the duck: a two-pole low-pass whose cutoff falls with the duck level, a gain
     *  drop and the crackle pop. Parameters are updated every 32 samples and ramped across
     *  each block. */
    void process(float[] left, float[] right, int n) {
        for (int off = 0; off < n; off += 32) {
            // span is 32, except for a shorter final chunk when n is not a multiple of 32.
            int span = Math.min(n, off + 32) - off;
            // Dip ramp, then hold, then exponential recovery.
            if (dipFrames > 0) {
                dipFrames = Math.max(0, dipFrames - span);
                // Quadratic ease-in from duckStart. dipFrames is spent in whole spans and clamped
                // at 0, so t ends at exactly 1.
                float t = 1 - (float) dipFrames / DIP_LENGTH;
                duckLevel = duckStart + (duckTarget - duckStart) * t * t;
            } else if (holdFrames > 0) {
                // holdFrames may go negative; only values above 0 are tested.
                holdFrames -= span; duckLevel = Math.max(duckLevel, duckTarget); // ride the hit
            } else {
                // Raising to span applies the per-sample decay span times at once. Levels below
                // 1e-4 snap to zero so the recovery actually ends.
                duckLevel *= (float) Math.pow(1 - decay, span); duckTarget = duckLevel;
                if (duckLevel < 1e-4f) duckLevel = 0;
            }
            // Cutoff falls from 20 kHz toward ~380 Hz as the duck deepens.
            float cutoff = (float) (20000.0 * Math.pow(0.019, duckLevel));
            // At 19.5 kHz and above the coefficient is 1, and both filter stages pass their input
            // unchanged.
            float hCoef = cutoff >= 19500 ? 1f : (float) (1 - Math.exp(-2 * Math.PI * cutoff / SAMPLE_RATE));
            // Output gain drops to half at full duck.
            float want = 1 - 0.5f * duckLevel;
            // Per-sample steps let both values reach their new targets exactly at the end of the
            // span, with no jumps at span edges.
            float du = (hCoef - filterGain) / span, dg = (want - outGain) / span;
            for (int i = off; i < off + span; i++) {
                filterGain += du; outGain += dg;
                // Two cascaded one-pole stages per channel; lpB and lpD are the outputs.
                lpA += filterGain * (left[i] - lpA);  lpB += filterGain * (lpA - lpB);
                lpC += filterGain * (right[i] - lpC); lpD += filterGain * (lpC - lpD);
                // Crackle: a mono two-tone pop (3.72 and 5.31 kHz) that decays away.
                float pop = 0;
                if (crackle > 1e-5f) {
                    phase1 += (float) (CRACKLE_FREQ_1 / SAMPLE_RATE); phase2 += (float) (CRACKLE_FREQ_2 / SAMPLE_RATE);
                    if (phase1 > 1) phase1 -= 1; if (phase2 > 1) phase2 -= 1;
                    pop = crackle * ((float) Math.sin(2 * Math.PI * phase1)
                            + 0.35f * (float) Math.sin(2 * Math.PI * phase2));
                    // Decays with a 1.3 s time constant. Once it is at or below 1e-5 it stays as
                    // is and is no longer rendered.
                    crackle -= crackle * CRACKLE_DECAY;
                }
                left[i] = lpB * outGain + pop;
                right[i] = lpD * outGain + pop;
            }
        }
    }
    private float duckLevel, duckTarget, duckStart;
    private int dipFrames, holdFrames;
    private float lpA, lpB, lpC, lpD;
    private float filterGain = 1f, outGain = 1f;
    private static final int DIP_LENGTH = 1323;
    private static final double CRACKLE_FREQ_1 = 3720.0, CRACKLE_FREQ_2 = 5310.0;
    private static final float CRACKLE_DECAY = coefficientFor(1.3f);

    // ---- limiter ---------------------------------------------------------------------------
    // Soft-knee compressor (threshold -7 dB, 2.5:1, 6 dB knee) followed by a 64-sample
    // lookahead peak limiter. The limiter gain is the moving average of a running minimum of
    // the per-sample ceiling gains, applied to the delayed signal.
    private static final float LIMIT_ATTACK = coefficientFor(0.006);
    private static final float LIMIT_RELEASE = coefficientFor(0.160);
    /**
     * level is the peak follower. limit() shadows it with a local of the same name, hence
     * this.level there.
     */
    private float level, gainReductionDb;
    private static final float THRESHOLD = -7f, RATIO = 2.5f, KNEE = 6f;
    private static final float LIMIT_CEIL = 0.97f; // about -0.26 dBFS
    private static final int LOOKAHEAD = 64;                     // 1.45 ms
    private static final float SMOOTHING = coefficientFor(0.080); // 80 ms release toward the averaged gain
    // 63-sample delay lines so the output lines up with the 64-sample gain window.
    private final float[] delayL = new float[LOOKAHEAD - 1], delayR = new float[LOOKAHEAD - 1];
    private final float[] windowGains = new float[LOOKAHEAD], windowCache = new float[LOOKAHEAD];
    private int delayPos, windowPos;
    /**
     * Must always equal the sum of windowCache, which starts as all ones.
     */
    private double windowSum = LOOKAHEAD;
    private float trim = 1;

    Mixer() {
        Arrays.fill(windowGains, 1); Arrays.fill(windowCache, 1);
    }

    float deepestReduction() { return gainReductionDb; }

    /**
     * headroom scales the input before detection and before the delay. The output lags the input
     * by 63 samples.
     */
    void limit(float[] left, float[] right, int n, float headroom) {
        float reductionPeak = 0;
        for (int i = 0; i < n; i++) {
            float keyL = left[i] * headroom, keyR = right[i] * headroom;
            float level = Math.max(Math.abs(keyL), Math.abs(keyR));
            this.level += (level - this.level) * (level > this.level ? LIMIT_ATTACK : LIMIT_RELEASE);

            float reduction = 0;
            if (this.level > 1e-5f) {
                float levelDb = 20 * (float) Math.log10(this.level);
                float over = levelDb - THRESHOLD;
                // Example: a 0 dBFS level is 7 dB over, giving 7·(0.4 − 1) = −4.2 dB.
                if (over > KNEE / 2) reduction = over * (1 / RATIO - 1);
                else if (over > -KNEE / 2) {
                    // The knee joins smoothly: at over = 3 both branches give −1.8 dB.
                    float d = over + KNEE / 2; reduction = (1 / RATIO - 1) * d * d / (2 * KNEE);
                }
                // Below the knee: no gain reduction.
            }
            float k = reduction < 0 ? (float) Math.pow(10, reduction / 20) : 1;
            float curL = keyL * k, curR = keyR * k;
            float curPeak = Math.max(Math.abs(curL), Math.abs(curR));
            int slot = windowPos;
            // For a peak of 1.2 this is 0.97 / 1.2, about 0.81.
            windowGains[slot] = curPeak > LIMIT_CEIL ? LIMIT_CEIL / curPeak : 1;
            float instantTrim = 1;
            // Running minimum of the last 64 ceiling gains, recomputed in full for every sample.
            for (int j = 0; j < LOOKAHEAD; j++) instantTrim = Math.min(instantTrim, windowGains[j]);
            // Replaces this slot's minimum from 64 samples ago with the new one, so windowSum
            // stays the sum of all 64.
            windowSum += instantTrim - windowCache[slot]; windowCache[slot] = instantTrim;
            windowPos = slot + 1 == LOOKAHEAD ? 0 : slot + 1;
            // A sample written to the delay now is read 63 calls later. By then all 64 averaged
            // minima include its ceiling gain, so the average is at most that gain.
            float target = (float) (windowSum / LOOKAHEAD);
            // Drops at once and recovers with an 80 ms constant.
            trim = target < trim ? target : trim + (target - trim) * SMOOTHING;
            // Read before write: this slot still holds the sample from 63 calls ago.
            int readPos = delayPos; float outL = delayL[readPos], outR = delayR[readPos];
            delayL[readPos] = curL; delayR[readPos] = curR;
            delayPos = readPos + 1 == delayL.length ? 0 : readPos + 1;
            left[i] = Math.clamp(outL * trim, -1, 1);
            right[i] = Math.clamp(outR * trim, -1, 1);
            // Combined compressor and limiter reduction in dB. trim is floored at 1e-6 (−120 dB)
            // to keep the log finite.
            reductionPeak = Math.min(reductionPeak, reduction + 20 * (float) Math.log10(Math.max(1e-6f, trim)));
        }
        // The deepest reduction in the block, always 0 or negative.
        gainReductionDb = reductionPeak;
    }

    /** One-pole smoothing coefficient for the given time constant in seconds. */
    static float coefficientFor(double seconds) {
        // Example: 1 s gives about 1/44100, roughly 2.27e-5 per sample.
        return (float) (1.0 - Math.exp(-1.0 / (seconds * SAMPLE_RATE)));
    }
}
