package org.example.audio;

import java.util.Arrays;
import java.util.Random;

/** Procedural sound synthesis at 44100 Hz: buffer rendering, signal math and the filter family. */
final class Synth {

    static final int SAMPLE_RATE = 44100;

    /** A time curve over seconds, shared by the noise builders. */
    interface Curve {

        double at(double seconds);
    }

    /**
     * Renders duration seconds of audio from a per-sample function (which receives time in seconds
     * and the sample index).
     */
    static float[] render(double duration, Sampler sampler) {
        // The length truncates: 0.5 s gives 22050 samples, and anything under 1/44100 s gives an
        // empty buffer.
        float[] out = new float[(int) (duration * SAMPLE_RATE)];
        for (int i = 0; i < out.length; i++) {
            out[i] = (float) sampler.at(i / (double) SAMPLE_RATE, i);
        }
        return out;
    }

    /** A sample value for a given time and index. */
    interface Sampler {

        double at(double t, int index);
    }

    // === the shared signal vocabulary ======================================================

    /** Peak-normalizes to the given level. */
    static float[] normalize(float[] buffer, float level) {
        // The 1e-6 floor avoids dividing by zero: silence stays silent, and a quieter buffer is
        // scaled as if its peak were 1e-6. The buffer is changed in place.
        float peak = 1e-6F;
        for (float v : buffer) peak = Math.max(peak, Math.abs(v));
        for (int i = 0; i < buffer.length; i++) buffer[i] *= level / peak;
        return buffer;
    }

    /** One-pole lowpass with a fixed 1.6 output gain. */
    static float[] onePoleLowPass(float[] samples, double coefficient) {
        float state = 0;
        for (int i = 0; i < samples.length; i++) {
            state += (float) (coefficient * (samples[i] - state));
            samples[i] = state * 1.6F;
        }
        return samples;
    }

    /** A zero buffer of the given duration. */
    static float[] silence(double duration) {
        return new float[(int) (duration * SAMPLE_RATE)];
    }

    /** One white-noise draw in -1..1. */
    static double randomSample(Random random) {
        return random.nextDouble() * 2 - 1;
    }

    /** A white-noise buffer shaped by any time curve. */
    static float[] modulatedNoise(Random random, double duration, Curve shape) {
        return render(duration, (t, i) -> randomSample(random) * shape.at(t));
    }

    /** Linear attack up to 1 times exponential decay: the amplitude shape of one impact. */
    static double attackDecay(double time, double attack, double decay) {
        return Math.min(1.0, time / attack) * Math.exp(-time * decay);
    }

    /** Smoothstep over 0..1. */
    static double smoothstep(double value) {
        double clamped = Math.clamp(value, 0, 1);
        return clamped * clamped * (3 - 2 * clamped);
    }

    /** Mixes a buffer into a target buffer at a time offset. */
    static float[] mixIn(float[] target, float[] source, double at, double gain) {
        // The offset truncates to a whole sample, source past the end of target is dropped, and
        // target is changed in place.
        int offset = (int) (at * SAMPLE_RATE);
        for (int i = 0; i < source.length && offset + i < target.length; i++) {
            target[offset + i] += (float) (source[i] * gain);
        }
        return target;
    }

    /** Multiplies the buffer by a curve, sampled along the buffer's own length. */
    static float[] applyEnvelope(float[] samples, Curve envelope) {
        for (int i = 0; i < samples.length; i++) {
            samples[i] *= (float) envelope.at(i / (double) SAMPLE_RATE);
        }
        return samples;
    }

    /** tanh distortion. */
    static float[] saturate(float[] samples, double gain) {
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (float) Math.tanh(samples[i] * gain);
        }
        return samples;
    }

    /** Linear click guards at both ends. */
    static float[] fadeInOut(float[] samples, double fadeInMs, double fadeOutMs) {
        int in = Math.min(samples.length, (int) (fadeInMs * SAMPLE_RATE / 1000));
        int out = Math.min(samples.length, (int) (fadeOutMs * SAMPLE_RATE / 1000));
        // A 5 ms fade covers 220 samples. The first and last samples become 0, and both ramps are
        // capped at the buffer length.
        for (int i = 0; i < in; i++) samples[i] *= (float) i / in;
        for (int i = 0; i < out; i++) samples[samples.length - 1 - i] *= (float) i / out;
        return samples;
    }

    /** DC blocker: one-pole highpass with a 0.9993 pole. */
    static float[] removeDc(float[] samples) {
        double inPrev = 0;
        double outPrev = 0;
        for (int i = 0; i < samples.length; i++) {
            // The corner lands near (1 - 0.9993) * 44100 / (2 pi) ≈ 4.9 Hz.
            double out = samples[i] - inPrev + 0.9993 * outPrev;
            inPrev = samples[i];
            outPrev = out;
            samples[i] = (float) out;
        }
        return samples;
    }

    /**
     * Time-varying trapezoidal state-variable filter: the cutoff in Hz is read from the curve on
     * every sample and the coefficients are recomputed only when it changes. mode is LOW_PASS,
     * HIGH_PASS or BAND_PASS.
     */
    static float[] stateVariableFilter(float[] input, int mode, Curve cutoffCurve, double q) {
        // 1/q is the damping k
        double damping = 1.0 / q;
        double s1 = 0;
        double s2 = 0;
        double cachedCutoff = -1;
        double norm = 0;
        double gain1 = 0;
        double gain2 = 0;
        for (int n = 0; n < input.length; n++) {
            // Clamping to 10..19845 Hz keeps tan finite, below its pole at 22050 Hz. Since the
            // clamped value is at least 10, the -1 sentinel always forces the first coefficient
            // update.
            double cutoff = Math.clamp(cutoffCurve.at(n / (double) SAMPLE_RATE), 10,
                    SAMPLE_RATE * 0.45);
            if (cutoff != cachedCutoff) {
                double g = Math.tan(Math.PI * cutoff / SAMPLE_RATE); // prewarped factor
                norm = 1 / (1 + g * (g + damping));
                gain1 = g * norm;
                gain2 = g * gain1;
                cachedCutoff = cutoff;
            }
            double x = input[n];
            double v3 = x - s2;
            double v1 = norm * s1 + gain1 * v3; // band-pass state
            double v2 = s2 + gain1 * s1 + gain2 * v3; // lowpass
            s1 = 2 * v1 - s1;
            s2 = 2 * v2 - s2;
            // Any mode other than LOW_PASS or HIGH_PASS gives band-pass. Scaling v1 by the damping
            // gives unity gain at the cutoff.
            input[n] = (float) (mode == LOW_PASS ? v2
                    : mode == HIGH_PASS ? x - damping * v1 - v2
                    : damping * v1); // bandpass
        }
        return input;
    }

    /**
     * Resonant state-variable filter where both cutoff and resonance are curves. Coefficients are
     * recomputed only when either value changes, so constant curves stay cheap.
     */
    static float[] resonantFilter(float[] input, int mode, Curve cutoffCurve, Curve resonanceCurve) {
        double s1 = 0;
        double s2 = 0;
        double cachedCutoff = -1;
        double cachedResonance = -1;
        double k = 1;
        double norm = 0;
        double gain1 = 0;
        double gain2 = 0;
        for (int n = 0; n < input.length; n++) {
            double t = n / (double) SAMPLE_RATE;
            double cutoff = Math.clamp(cutoffCurve.at(t), 10, SAMPLE_RATE * 0.45);
            // The 0.3 floor caps k at about 3.33; there is no upper bound.
            double resonance = Math.max(0.3, resonanceCurve.at(t));
            if (cutoff != cachedCutoff || resonance != cachedResonance) {
                double g = Math.tan(Math.PI * cutoff / SAMPLE_RATE);
                k = 1 / resonance;
                norm = 1 / (1 + g * (g + k));
                gain1 = g * norm;
                gain2 = g * gain1;
                cachedCutoff = cutoff;
                cachedResonance = resonance;
            }
            double x = input[n];
            double v3 = x - s2;
            double v1 = norm * s1 + gain1 * v3;
            double v2 = s2 + gain1 * s1 + gain2 * v3;
            s1 = 2 * v1 - s1;
            s2 = 2 * v2 - s2;
            input[n] = (float) (mode == LOW_PASS ? v2 : mode == HIGH_PASS ? x - k * v1 - v2 : k * v1);
        }
        return input;
    }

    /** The state-variable filter with a resonance curve as well: the resonant filter under its other name. */
    static float[] stateVariableFilter(float[] input, int mode, Curve cutoffCurve, Curve resonanceCurve) {
        return resonantFilter(input, mode, cutoffCurve, resonanceCurve);
    }

    static final int LOW_PASS = 0;

    static final int HIGH_PASS = 1;
    static final int BAND_PASS = 2;

    /** Resonant low-pass in place at the given frequency in Hz. */
    static float[] lowPass(float[] input, double frequency, double q) {
        return stateVariableFilter(input, LOW_PASS, t -> frequency, q);
    }

    /** Band-pass in place: unity peak gain at the given frequency in Hz. */
    static float[] bandPass(float[] input, double frequency, double q) {
        return stateVariableFilter(input, BAND_PASS, t -> frequency, q);
    }

    static float[] highPass(float[] input, double frequency, double q) {
        return stateVariableFilter(input, HIGH_PASS, t -> frequency, q);
    }

    /**
     * polyBLEP correction: smooths the phase discontinuity at phase t in [0,1) for a
     * phase-per-sample increment dt.
     */
    static double polyBlep(double t, double dt) {
        // Within dt after the wrap the residual rises from -1 to 0, and within dt before it from 0
        // to 1. Elsewhere it is 0.
        if (t < dt) {
            double x = t / dt;
            return x + x - x * x - 1; // t in [0, dt)
        }
        if (t > 1 - dt) {
            double x = (t - 1) / dt;
            return x * x + x + x + 1; // t in (1 - dt, 1]
        }
        return 0;
    }

    /** The band-limited PolyBLEP saw. */
    static double polyBlepSaw(double t, double dt) {
        return 2 * t - 1 - polyBlep(t, dt);
    }

    // === sound builders ====================================================================

    /** A sine-arch swell of rough noise, low-passed at lowPass Hz. */
    static float[] bell(Random r, double duration, double lowPass, double roughness) {
        return lowPass(render(duration, (t, i) ->
                        Math.sin(Math.PI * t / duration) * (1 - roughness + roughness * randomSample(r) * 1.7)),
                lowPass, 0.7);
    }

    /** A decaying high-passed noise burst with a falling linear ramp mixed in. */
    static float[] windNoise(Random r, double duration, double gustiness) {
        // The gust lasts min(0.25, 6 / gustiness) s. Gustiness 40 gives 0.15 s, ending at exp(-6)
        // ≈ 0.0025.
        float[] gust = highPass(modulatedNoise(r, Math.min(0.25, 6 / gustiness),
                t -> Math.exp(-t * gustiness)), 1000, 0.7);
        // mixIn returns the gust buffer, so the result is only as long as the gust and the ramp
        // beyond it is dropped.
        return mixIn(gust, render(duration, (t, i) -> 1 - 2 * t / duration), 0, 1.2);
    }

    /**
     * An exponential pitch dive under a fast attack: the frequency starts at
     * baseFreq * (1 + sweep) and falls towards baseFreq.
     */
    static float[] chirp(double duration, double baseFreq, double sweep, double shape) {
        double[] phase = {0};
        return render(duration, (t, i) -> {
            // The phase sits in a one-element array because the lambda cannot reassign a captured
            // local. It accumulates correctly only because render visits samples in index order.
            // The sweep falls to 1/e after about 28.6 ms.
            phase[0] += baseFreq * (1 + sweep * Math.exp(-t * 35)) / SAMPLE_RATE;
            return Math.sin(2 * Math.PI * phase[0]) * attackDecay(t, 0.0015, shape);
        });
    }

    /** Random noise crackles at a curve-controlled rate with a fixed exponential decay. */
    static float[] crackle(Random r, double duration, Curve crackleRate, double decaySeconds) {
        double decay = Math.exp(-1 / (decaySeconds * SAMPLE_RATE));
        double[] crack = {0};
        return render(duration, (t, i) -> {
            // A chance of rate / 44100 per sample averages rate crackles per second.
            if (r.nextDouble() < crackleRate.at(t) / SAMPLE_RATE) {
                // The level is 0.12 / u^0.7, capped at 5, so u near 1 gives about 0.12. Taking the
                // maximum keeps a quieter new crack from cutting off a louder one still ringing.
                crack[0] = Math.max(crack[0], Math.min(5, 0.12 / Math.pow(r.nextDouble() + 1e-4, 0.7)));
            }
            crack[0] *= decay;
            return randomSample(r) * crack[0];
        });
    }

    /** Random noise ticks with a curve-controlled rate and decay time. */
    static float[] sparkle(Random r, double duration, Curve rate, Curve decaySeconds) {
        double[] tick = {0};
        return render(duration, (t, i) -> {
            if (r.nextDouble() < rate.at(t) / SAMPLE_RATE) {
                tick[0] = Math.max(tick[0], Math.min(5, 0.12 / Math.pow(r.nextDouble() + 1e-4, 0.7)));
            }
            // The 1e-4 s floor keeps the exponent finite when the curve reaches 0.
            tick[0] *= Math.exp(-1 / (Math.max(1e-4, decaySeconds.at(t)) * SAMPLE_RATE));
            return randomSample(r) * tick[0];
        });
    }

    /** Smoothstep fade-out over the last fadeSeconds of the buffer. */
    static float[] fadeOut(float[] samples, double fadeSeconds) {
        int fade = Math.min(samples.length, (int) (fadeSeconds * SAMPLE_RATE));
        for (int i = 0; i < fade; i++) {
            samples[samples.length - 1 - i] *= (float) smoothstep((double) i / fade);
        }
        return samples;
    }

    /** Piecewise-constant white noise with random level changes. */
    static float[] steppedNoise(Random r, double duration, Curve shape, int stepSamples) {
        double[] held = {0};
        int[] counter = {0};
        return render(duration, (t, i) -> {
            if (--counter[0] <= 0) {
                // stepSamples must be at least 1, since Random.nextInt rejects smaller bounds.
                // Holds run from stepSamples / 2 to about 1.5 * stepSamples. The counter starts at
                // 0, so the first sample already picks a level.
                counter[0] = stepSamples / 2 + r.nextInt(stepSamples);
                held[0] = Math.pow(r.nextDouble(), 2.5); // quiet levels are more likely
            }
            return randomSample(r) * held[0] * shape.at(t);
        });
    }

    /**
     * Noise chops: each chop is a short noise burst at a random level; the gap between chops
     * follows chopsPerSecond and is randomized by jitter.
     */
    static float[] choppedNoise(Random r, double duration, Curve chopsPerSecond, double jitter) {
        double[] nextChop = {0, 0}; // time of next chop, level of the current chop
        int[] burst = {0}; // samples left of the current chop's burst
        return render(duration, (t, i) -> {
            if (t >= nextChop[0]) {
                // The floors keep the gap positive and treat a rate below 0.5 as 0.5 chops per
                // second, so a curve at zero still chops.
                double gap = Math.max(0.2, 1 + jitter * randomSample(r));
                nextChop[0] = t + gap / Math.max(0.5, chopsPerSecond.at(t));
                nextChop[1] = 0.35 + 0.65 * r.nextDouble(); // random level per chop
                burst[0] = 10; // a 10-sample burst with a linear decay
            }
            // burst counts down from 10 to 1, scaling the level from 1.0 to 0.1. The multiply
            // happens before the division, so nothing truncates.
            return burst[0] > 0 ? randomSample(r) * nextChop[1] * burst[0]-- / 10 : 0.0;
        });
    }

    /** White noise through two resonant low-pass passes at cutoff Hz, normalized. */
    static float[] brownNoise(Random r, double duration, double cutoff) {
        return normalize(lowPass(lowPass(modulatedNoise(r, duration, t -> 1), cutoff, 0.7), cutoff, 0.7), 1);
    }

    /**
     * Plucked noise: at a curve-controlled rate (plucks per second) a new pluck starts at a random
     * level and decays exponentially; jitter randomizes the gaps and the pluck levels.
     */
    static float[] pluckedNoise(Random r, double duration, Curve pluckRate, double decaySeconds, double jitter) {
        // state: time of next pluck, remaining burst gain, per-sample gain of the running burst
        double[] state = {0, 0, 0};
        return render(duration, (t, i) -> {
            if (t >= state[0]) {
                double rate = pluckRate.at(t);
                // rate must be above zero. The next pluck comes 1/rate seconds out, scaled by a
                // jittered factor floored at 0.3.
                state[0] = t + Math.max(0.3, 1 + jitter * randomSample(r)) / rate;
                state[1] = Math.max(0.1, 1 + jitter * randomSample(r));
                // A pluck falls to 1/e after decaySeconds / rate seconds, so 4 plucks per second
                // with decaySeconds 1 gives 0.25 s.
                state[2] = Math.exp(-rate / (decaySeconds * SAMPLE_RATE));
            }
            state[1] *= state[2];
            return state[1] * (0.55 + 0.45 * randomSample(r)); // amplitude jitter
        });
    }

    /**
     * Additive sine stack with random per-partial phases and per-partial decay: partials[k] is the
     * frequency of partial k, higher partials fade faster and are quieter.
     */
    static float[] additiveTone(Random r, double duration, double[] partials, double decay) {
        double[] phase = new double[partials.length];
        for (int k = 0; k < phase.length; k++) phase[k] = r.nextDouble();
        return render(duration, (t, i) -> {
            double sample = 0;
            for (int k = 0; k < partials.length; k++) {
                sample += Math.sin(2 * Math.PI * (partials[k] * t + phase[k]))
                        * Math.exp(-t * decay * (1 + partials[k] / 1500)) / (1 + k * 0.3);
            }
            return sample * Math.min(1.0, t * 4000); // short fade-in against a start click
        });
    }

    /**
     * Doubles every note: the twin starts detuneSeconds later with the same frequency and 0.6 of
     * the decay.
     */
    static double[][] doubleVoices(double[] starts, double[] freqs, double[] decays, double detuneSeconds) {
        // Each note and its twin land at 2i and 2i + 1. freqs and decays must be at least as long
        // as starts.
        int n = starts.length;
        double[] noteTimes = new double[2 * n];
        double[] noteFrequencies = new double[2 * n];
        double[] noteDecays = new double[2 * n];
        for (int i = 0; i < n; i++) {
            noteTimes[2 * i] = starts[i];
            noteTimes[2 * i + 1] = starts[i] + detuneSeconds;
            noteFrequencies[2 * i] = noteFrequencies[2 * i + 1] = freqs[i];
            noteDecays[2 * i] = decays[i];
            noteDecays[2 * i + 1] = decays[i] * 0.6; // the twin rings shorter
        }
        return new double[][]{noteTimes, noteFrequencies, noteDecays};
    }

    /**
     * Doubles every partial for a resonator bank: the twin sits detuneCents higher with half the
     * gain, so the pair beats. Returns frequencies, decays and gains in addResonance's order.
     */
    static double[][] doubleVoices(double[] freqs, double[] decays, double[] gains, double[] detuneCents) {
        int n = freqs.length;
        double[][] out = new double[3][2 * n];
        for (int i = 0; i < n; i++) {
            out[0][2 * i] = freqs[i];
            out[0][2 * i + 1] = freqs[i] * Math.pow(2, detuneCents[i] / 1200);
            out[1][2 * i] = out[1][2 * i + 1] = decays[i];
            out[2][2 * i] = gains[i];
            out[2][2 * i + 1] = gains[i] * 0.5;
        }
        return out;
    }

    /** Feeds the input through a bank of parallel two-pole resonators. */
    static float[] addResonance(float[] input, double outputSeconds, double[] freqs, double[] decays, double[] gains) {
        return addResonance(input, outputSeconds, freqs, decays, gains, null);
    }

    static float[] addResonance(float[] input, double outputSeconds, double[] freqs, double[] decays, double[] gains, Curve freqCurve) {
        // The output is at least as long as the input, so ringing continues after it ends. The
        // input is not modified.
        int n = Math.max(input.length, (int) (outputSeconds * SAMPLE_RATE));
        float[] output = new float[n];
        for (int m = 0; m < freqs.length; m++) {
            // Fixed frequencies at or above 19845 Hz are skipped, while curve-scaled ones are
            // clamped to 19845 Hz below.
            if (freqs[m] >= SAMPLE_RATE * 0.45) continue; // skipped above 0.45 of the sample rate
            // The radius is chosen so radius^(decay * 44100) = 10^-3, which is -60 dB after
            // decays[m] seconds. A 1 s decay gives about 0.99984.
            double radius = Math.pow(10, -3.0 / (decays[m] * SAMPLE_RATE)); // -60 dB at the decay
            double radiusSquared = radius * radius;
            double coefficient = 0;
            double sine = 0;
            double y1 = 0;
            double y2 = 0;
            for (int i = 0; i < n; i++) {
                // computed at the start, and every 16 samples when a frequency curve is given
                if (i == 0 || (freqCurve != null && (i & 15) == 0)) {
                    double hz = freqs[m] * (freqCurve == null ? 1 : freqCurve.at(i / (double) SAMPLE_RATE));
                    double frequency = 2 * Math.PI * Math.min(hz, SAMPLE_RATE * 0.45) / SAMPLE_RATE;
                    coefficient = 2 * radius * Math.cos(frequency);
                    // Scaling by sin(frequency) offsets the 1 / sin growth of this resonator's
                    // peak gain.
                    sine = Math.sin(frequency) * gains[m];
                }
                double x = i < input.length ? input[i] * sine : 0;
                double y = x + coefficient * y1 - radiusSquared * y2;
                y2 = y1;
                y1 = y;
                output[i] += (float) y;
            }
        }
        return output;
    }

    /**
     * Schroeder-style reverb: the high-passed input feeds 8 parallel damped combs (delays scaled by
     * roomSize, feedback set so the tail falls 60 dB over decaySeconds) and 4 allpasses; the wet
     * signal is mixed onto the dry input, with tailSeconds added to the length.
     */
    static float[] reverb(float[] input, double roomSize, double decaySeconds, double mix, double tailSeconds) {
        // The input is not modified: the high-pass runs on a clone and the dry mix goes into a new
        // array.
        int total = input.length + (int) (tailSeconds * SAMPLE_RATE); // room for the tail
        float[] bright = highPass(input.clone(), 200.0, 0.7);
        float[] combSum = new float[total];
        int[] combDelays = {1116, 1188, 1277, 1356, 1422, 1491, 1557, 1617};
        for (int d : combDelays) { // the classic parallel comb bank
            int len = Math.max(1, (int) (d * roomSize));
            float[] buffer = new float[len];
            // A 1116-sample comb with decaySeconds 2 gets 10^(-3 * 1116 / 88200) ≈ 0.916.
            // Compounded over 2 s of round trips, this reaches 10^-3.
            double feedback = Math.pow(10, -3.0 * len / (decaySeconds * SAMPLE_RATE)); // RT60 of the decay
            double damp = 0;
            for (int i = 0, ptr = 0; i < total; i++) {
                double out = buffer[ptr];
                damp = out * 0.65 + damp * 0.35; // darker on every pass
                buffer[ptr] = (float) ((i < bright.length ? bright[i] : 0.0F) + damp * feedback);
                combSum[i] += (float) out;
                if (++ptr == len) ptr = 0;
            }
        }
        for (int d : new int[]{556, 441, 341, 225}) { // allpasses smear the combs into smooth density
            float[] buffer = new float[d];
            for (int i = 0, ptr = 0; i < total; i++) {
                double b = buffer[ptr];
                double in = combSum[i] + 0.5 * b;
                combSum[i] = (float) (b - 0.5 * in);
                buffer[ptr] = (float) in;
                if (++ptr == d) ptr = 0;
            }
        }
        float[] result = mixIn(new float[total], input, 0, 1.0); // dry signal
        return mixIn(result, combSum, 0, mix / combDelays.length);
    }

    /**
     * Look-ahead peak limiter: the gain follows the lowest gain required over the next 88 samples
     * (2 ms), smoothed by a moving average, and recovers with a 60 ms release. The ceiling is in
     * dBFS; the buffer is peak-normalized before and after, in place.
     */
    static float[] limit(float[] input, double ceilingDb) {
        normalize(input, 1.0F); // the ceiling applies to the normalized peak
        int n = input.length;
        int lookAhead = SAMPLE_RATE * 2 / 1000; // 88 samples
        double ceiling = Math.pow(10, ceilingDb / 20);
        // exponential release with a 60 ms time constant
        double release = 1 - Math.exp(-1.0 / (0.06 * SAMPLE_RATE));

        // the gain each sample demands so its own peak sits at the ceiling, anticipated over the
        // look-ahead window (the running minimum)
        double[] desired = new double[n];
        for (int i = 0; i < n; i++) {
            desired[i] = Math.abs(input[i]) > ceiling ? ceiling / Math.abs(input[i]) : 1;
        }
        double[] anticipated = new double[n];
        for (int i = 0; i < n; i++) {
            double min = 1;
            int end = Math.min(n - 1, i + lookAhead);
            for (int j = i; j <= end; j++) min = Math.min(min, desired[j]);
            anticipated[i] = min;
        }

        // smoothed gain: the moving average over the window, recovering toward 1.0 no faster
        // than the release
        double movingSum = n > 0 ? (lookAhead + 1) * anticipated[0] : 0;
        double gain = n > 0 ? anticipated[0] : 1;
        for (int i = 0; i < n; i++) {
            // The window holds the last 89 anticipated gains. Until a full window has passed, the
            // missing older entries count as anticipated[0], which matches the starting sum.
            movingSum += anticipated[i] - (i - lookAhead - 1 >= 0 ? anticipated[i - lookAhead - 1] : anticipated[0]);
            // The gain may drop straight to the average but rises by at most the release step,
            // about 0.038% of the remaining gap per sample.
            gain = Math.min(movingSum / (lookAhead + 1), gain + (1 - gain) * release);
            input[i] *= (float) gain;
        }
        // Because of this final normalize, the output peak is 1.0 whenever the peak exceeds 1e-6.
        // ceilingDb therefore only decides how far peaks are pulled down against quieter material.
        // At 0 dB or above, every desired gain is 1 and the call only normalizes.
        return normalize(input, 1.0F);
    }

    /** Returns a copy of the buffer cut to at most maxSeconds. */
    static float[] truncate(float[] buffer, double maxSeconds) {
        return Arrays.copyOf(buffer, Math.min(buffer.length, (int) (maxSeconds * SAMPLE_RATE)));
    }
}
