/*
 * Runs a mono send through a pre-delay, four allpass diffusers and eight damped, cross-coupled
 * comb delays. Even combs are added to the left output and odd combs to the right. Other threads
 * set the volatile target fields, and process glides the live parameters toward them once per
 * block. All work is skipped while both the input and the last block's tail are silent.
 */
package org.example.audio;

/** A compact room reverb with an independent damping control. */
final class Reverb {
    private static final float SAMPLE_RATE = 44100f;

    // A pre-delay and 4 serial allpass diffusers feed 8 parallel damped combs. Even combs go
    // to the left channel and odd combs to the right.
    private static final int COMB_COUNT = 8;
    /**
     * At 44.1 kHz these become comb lengths of 1309 to 3223 samples.
     */
    private static final double[] COMB_DELAYS_MS = {29.7, 37.1, 41.1, 43.7, 53.9, 61.3, 67.9, 73.1};
    private static final int[] ALLPASS_LENGTHS = {142, 107, 379, 277};
    private static final float FEEDBACK = 0.62f;
    private static final int MAX_PREDELAY = 3528; // 80 ms

    private final float[][] combBuffers = new float[COMB_COUNT][];
    private final int[] combLengths = new int[COMB_COUNT], combPos = new int[COMB_COUNT];
    private final float[] combDamp = new float[COMB_COUNT], combFeedback = new float[COMB_COUNT],
            combOutputs = new float[COMB_COUNT];
    private final float[][] allpassBuffers = new float[ALLPASS_LENGTHS.length][];
    private final int[] allpassPos = new int[ALLPASS_LENGTHS.length];
    /**
     * The buffer is one slot longer than the maximum delay, so a 3528-sample delay reads the
     * oldest sample, the one about to be overwritten.
     */
    private final float[] preDelayBuffer = new float[MAX_PREDELAY + 1];
    private int preDelayPos;
    private float energy, roomSize = 0.5f, damping = 0.5f, preDelaySeconds = 0.01f;
    volatile float targetEnergy, targetRoom = 0.5f, targetDamping = 0.5f, targetPreDelay = 0.01f;
    private float lastPower;

    Reverb() {
        for (int i = 0; i < COMB_COUNT; i++) {
            combLengths[i] = (int) (COMB_DELAYS_MS[i] * SAMPLE_RATE / 1000.0);
            combBuffers[i] = new float[combLengths[i]];
        }
        for (int i = 0; i < ALLPASS_LENGTHS.length; i++) allpassBuffers[i] = new float[ALLPASS_LENGTHS[i]];
    }

    float getLevel() { return energy; }
    float getRoomSize() { return roomSize; }

    void process(float[] input, float[] left, float[] right, int n) {
        // With a 512-frame block, alpha is about 0.046, so each call moves a parameter 4.6% of the
        // way to its target.
        float alpha = Math.min(1f, n / 11_025f); // parameters glide over ~250 ms
        energy += (targetEnergy - energy) * alpha;
        roomSize += (targetRoom - roomSize) * alpha;
        damping += (targetDamping - damping) * alpha;
        preDelaySeconds += (targetPreDelay - preDelaySeconds) * alpha;

        boolean hasInput = false;
        for (int i = 0; i < n && !hasInput; i++) hasInput = input[i] != 0;
        // The glide above runs before these early returns, so parameters keep converging while the
        // reverb is idle.
        if (energy < 1e-4f && lastPower < 1e-7f) return;
        if (!hasInput && lastPower < 1e-7f) return;

        // Comb feedback from the classic -60 dB decay time, with an independent damping control.
        for (int i = 0; i < COMB_COUNT; i++)
            combFeedback[i] = (float) Math.pow(10, -3 * combLengths[i] / (Math.max(0.1, roomSize) * SAMPLE_RATE));
        // The feedback above makes each comb fall 60 dB in roomSize seconds, with roomSize floored
        // at 0.1 s; a 1309-sample comb at 0.5 s gets about 0.66. A damping of 0.5 gives 0.48 here,
        // so the comb low-pass moves 0.52 toward each new sample, and more damping gives a darker
        // tail.
        float dampCoeff = 0.08f + 0.80f * damping;
        // The delay is at least one sample, so the read never lands on the sample just written.
        int preDelaySamples = Math.clamp((int) (preDelaySeconds * SAMPLE_RATE), 1, MAX_PREDELAY);

        float accum = 0;
        for (int i = 0; i < n; i++) {
            preDelayBuffer[preDelayPos] = input[i];
            int delayedPos = preDelayPos - preDelaySamples;
            if (delayedPos < 0) delayedPos += preDelayBuffer.length;
            float wetInput = preDelayBuffer[delayedPos];
            preDelayPos = preDelayPos + 1 == preDelayBuffer.length ? 0 : preDelayPos + 1;

            float wet = wetInput;
            for (int a = 0; a < ALLPASS_LENGTHS.length; a++) {
                float[] buffer = allpassBuffers[a];
                int pos = allpassPos[a];
                // This is an allpass stage with gain 0.62: it passes every frequency at equal
                // magnitude and only smears the phase.
                float output = buffer[pos] - FEEDBACK * wet;
                buffer[pos] = wet + FEEDBACK * output;
                wet = output;
                allpassPos[a] = pos + 1 == buffer.length ? 0 : pos + 1;
            }
            float combSum = 0, evenSum = 0, oddSum = 0;
            for (int c = 0; c < COMB_COUNT; c++) {
                float delayed = combBuffers[c][combPos[c]];
                combDamp[c] += (delayed - combDamp[c]) * (1 - dampCoeff);
                combOutputs[c] = combDamp[c];
                combSum += combOutputs[c];
                if ((c & 1) == 0) evenSum += combOutputs[c]; else oddSum += combOutputs[c];
            }
            // Each comb feeds back its deviation from a quarter of the comb sum, plus the
            // diffused input.
            float quarterSum = combSum * 0.25f;
            // Subtracting a quarter of the sum of eight outputs is the matrix I − (2/8)·ones,
            // which is orthogonal. So the coupling moves energy between combs without adding any,
            // and 0.35 of the diffused input is fed into every comb.
            for (int c = 0; c < COMB_COUNT; c++) {
                float feedback = (combOutputs[c] - quarterSum) * combFeedback[c] + wet * 0.35f;
                combBuffers[c][combPos[c]] = feedback;
                combPos[c] = combPos[c] + 1 == combLengths[c] ? 0 : combPos[c] + 1;
            }
            // The wet signal is added onto what left and right already hold, so the caller
            // supplies them filled or zeroed.
            left[i] += evenSum * energy * 1.1f;
            right[i] += oddSum * energy * 1.1f;
            accum += evenSum * evenSum + oddSum * oddSum;
        }
        lastPower = accum / n;
        // Flushing tiny power to zero lets the silence checks trip once the tail has died away.
        if (lastPower < 1e-12f) lastPower = 0;
    }
}
