/*
 * Builds percussive sample buffers as float arrays. Each one layers noise sources, resonant bells,
 * chirps and resonant bodies onto a silent buffer through repeated Synth.mixIn calls, each at its
 * own start offset and gain. Most then normalize, saturate, reverberate and fade the result.
 * generateMetal is the shared building block: generateRimshot, generateKick and generateTom mix it
 * in at their own pitches. All randomness comes from the Random passed in, in call order, so a
 * given seed reproduces a sample only while the sequence of draws stays the same.
 */
package org.example.audio;

import java.util.Random;

/**
 * Percussive and noise-based sample generators.
 */
final class SampleBank {
    private SampleBank() {}

    /** Inharmonic partial stack over a bell excitation, mixed with a wind-noise layer. */
    static float[] generateMetal(Random r, double seconds, double pitch) {
        // Pitch scales all five base partials, so pitch 0.92 (as in generateTom) puts them at
        // 754.4 to 5658 Hz. Rows m[0], m[1] and m[2] of the doubleVoices result, not the raw
        // arrays, feed addResonance.
        double[][] m = Synth.doubleVoices(
                new double[]{820 * pitch, 1960 * pitch, 3100 * pitch, 4480 * pitch, 6150 * pitch},
                new double[]{0.90, 0.70, 0.50, 0.35, 0.25},
                new double[]{1.00, 0.85, 0.70, 0.50, 0.35},
                new double[]{3.0, 7.0, 11.0, 15.0, 19.0});
        float[] partials = Synth.normalize(Synth.addResonance(Synth.bell(r, 0.0006, 12000, 1.0), seconds,
                m[0], m[1], m[2]), 1.0f);
        float[] wind = Synth.normalize(Synth.windNoise(r, 0.0004, 700), 1.0f);
        // Both layers are normalized to peak 1.0 first, so the wind sits at a fixed 0.35 against
        // the partials whatever their raw levels; the mixIn result is returned as the sample.
        return Synth.mixIn(partials, wind, 0.0, 0.35);
    }

    static float[] generateSnare(Random r) {
        double seconds = 3.2;
        double baseFreq = 73.4; // D2
        float[] out = Synth.silence(seconds);
        Synth.mixIn(out, NoiseSource.filteredNoise(r, 1.8, 50, 1.4), 0.0, 0.70);
        Synth.mixIn(out, Resonance.resonantBody(0.8, 42, 0.4, 5.0, 1.8), 0.008, 0.35);
        // Two detuned shaped hits: the second runs at 1.006 times the base (about 73.84 Hz),
        // starts 30 ms later (delay 0.090 s) and mixes at 0.60 against 0.90.
        for (int i = 0; i < 2; i++) {
            double ratio = i == 0 ? 1.000 : 1.006;
            double delay = 0.060 + 0.030 * i;
            Synth.mixIn(out,
                    Resonance.shapedHit(r, seconds, baseFreq * ratio, t -> {
                        // The envelope is zero until the hit's delay. The fast part ramps over
                        // 0.08 s and falls away from 0.30 s after the delay. The slow part starts
                        // 0.56 s after the delay (t = 0.62 s for the first hit), carries a 15%
                        // bump centred 0.18 s into it and fades from 1.45 s into it.
                        double tt = t - delay;
                        if (tt <= 0) {
                            return 0.0;
                        }
                        double fast = Synth.smoothstep(tt / 0.08)
                                * Math.max(0.0, 1.0 - Synth.smoothstep((tt - 0.30) / 0.12));
                        double ttSlow = tt - 0.56;
                        double slow = ttSlow <= 0 ? 0.0
                                : Synth.smoothstep(ttSlow / 0.14)
                                * (1.0 + 0.15 * Math.exp(-Math.pow((ttSlow - 0.18) / 0.08, 2)))
                                * Math.max(0.0, 1.0 - Synth.smoothstep((ttSlow - 1.45) / 0.50));
                        return 0.80 * fast + slow;
                    }, 0.95, 0.14),
                    0.0, i == 0 ? 0.90 : 0.60);
        }
        Synth.saturate(Synth.normalize(out, 1.0f), 1.6);
        return Synth.fadeInOut(Synth.reverb(out, 2.0, 3.2, 0.32, 1.0), 0.0, 300);
    }

    static float[] generateClap(Random r) {
        double seconds = 4.4;
        double start = 0.66;
        float[] out = Synth.silence(seconds);
        // Three pre-bursts at 0, 0.22 and 0.44 s step centerHz down (62, 59, 56) and gain up
        // (0.45, 0.55, 0.65), leading into the main hit at start = 0.66 s.
        double[] offsets = {0.000, 0.220, 0.440};
        for (int i = 0; i < offsets.length; i++) {
            int centerHz = 62 - i * 3;
            Synth.mixIn(out,
                    NoiseSource.filteredNoise(r, 1.2, centerHz, 0.9),
                    offsets[i], 0.45 + 0.1 * i);
        }
        Synth.mixIn(out, NoiseSource.filteredNoise(r, 2.4, 50, 1.6), start, 1.0);
        Synth.mixIn(out, NoiseSource.filteredNoise(r, 2.6, 38, 2.0), start + 0.004, 0.5);
        // A length of seconds - start (3.74 s) makes this tail end exactly with the 4.4 s buffer.
        Synth.mixIn(out, NoiseSource.bandNoise(r, seconds - start, 72), start + 0.010, 1.1);
        Synth.mixIn(out, Resonance.resonantBody(1.0, 40, 0.35, 4.5, 2.0), start + 0.010, 0.4);
        Synth.saturate(Synth.normalize(out, 1.0f), 2.0);
        return Synth.fadeInOut(Synth.reverb(out, 1.9, 3.4, 0.30, 1.0), 0.0, 300);
    }

    static float[] generateHat(Random r) {
        double seconds = 4.0;
        double start = 0.95;
        float[] out = Synth.silence(seconds);
        Synth.mixIn(out, Synth.lowPass(NoiseSource.filteredNoise(r, 2.4, 44, 2.0), 2000, 0.7), 0.0, 0.80);
        Synth.mixIn(out, Synth.lowPass(NoiseSource.filteredNoise(r, 2.6, 40, 2.4), 2000, 0.7), start, 1.0);
        // The tail is 3.05 s (4.0 - 0.95) so it ends with the buffer; it is normalized after
        // filtering and decay, so its 0.9 gain applies to a peak of 1.0.
        float[] hat = NoiseSource.bandNoise(r, seconds - start, 46);
        hat = Synth.lowPass(hat, 2600, 0.7);
        hat = Synth.applyEnvelope(hat, x -> Math.exp(-x * 1.1));
        Synth.mixIn(out, Synth.normalize(hat, 1.0f), start + 0.01, 0.9);
        Synth.mixIn(out, Resonance.resonantBody(1.2, 38, 0.3, 4.0, 1.8), start + 0.01, 0.4);
        Synth.saturate(Synth.normalize(out, 1.0f), 1.8);
        return Synth.fadeInOut(Synth.reverb(out, 1.8, 3.0, 0.28, 0.9), 0.0, 300);
    }

    static float[] generateRimshot(Random r) {
        double seconds = 2.4;
        float[] out = Synth.silence(seconds);
        Synth.mixIn(out, NoiseSource.filteredNoise(r, 0.9, 62, 0.5), 0.0, 0.5);
        Synth.mixIn(out, generateMetal(r, 1.2, 1.0), 0.004, 0.8);
        // The hiss starts at 0.05 s and is shortened by the same 0.05 s, so it ends at the 2.4 s
        // buffer end; metal enters 4 ms after the noise.
        Synth.mixIn(out, NoiseSource.hiss(r, seconds - 0.05, 262), 0.05, 0.7);
        Synth.saturate(Synth.normalize(out, 1.0f), 2.0);
        return Synth.fadeInOut(Synth.reverb(out, 1.4, 1.8, 0.22, 0.5), 0.0, 200);
    }

    static float[] generateTick(Random r) {
        double seconds = 0.040;
        float[] out = Synth.normalize(Synth.addResonance(Synth.bell(r, 0.0004, 7000, 1.0), seconds,
                new double[]{1750, 2830},
                new double[]{0.012, 0.009},
                new double[]{1.0, 0.5}), 1.0f);
        float[] click = Synth.normalize(Synth.addResonance(Synth.bell(r, 0.0012, 2000, 0.3), seconds,
                new double[]{380},
                new double[]{0.015},
                new double[]{1.0}), 1.0f);
        Synth.mixIn(out, click, 0.0, 0.5);
        return Synth.fadeInOut(out, 0.0, 8.0);
    }

    static float[] generateKick(Random r) {
        double seconds = 1.9;
        float[] out = Synth.silence(seconds);
        float[] beater = Synth.lowPass(NoiseSource.noiseBurst(r, 0.22), 3500, 0.7);
        // Fixed timeline: beater at 0, resonance and chirp at 30 ms, filtered noise at 100 ms,
        // generateMetal at pitch 1.1 (lowest partial 902 Hz) at 104 ms.
        Synth.mixIn(out, beater, 0.0, 0.30);
        float[] metal = Synth.normalize(Synth.addResonance(Synth.bell(r, 0.0008, 7000, 1.0), 0.15,
                new double[]{690, 1540, 2480, 3610},
                new double[]{0.060, 0.045, 0.035, 0.025},
                new double[]{1.0, 0.8, 0.55, 0.35}), 1.0f);
        Synth.mixIn(out, metal, 0.03, 0.45);
        Synth.mixIn(out, Synth.normalize(Synth.chirp(0.10, 120, 0.15, 40), 1.0f), 0.03, 0.25);
        Synth.mixIn(out, NoiseSource.filteredNoise(r, 0.90, 70, 0.4), 0.10, 0.45);
        Synth.mixIn(out, generateMetal(r, 1.2, 1.1), 0.104, 0.8);
        Synth.fadeOut(out, 0.60);
        Synth.saturate(Synth.normalize(out, 1.0f), 1.8);
        return Synth.fadeInOut(Synth.reverb(out, 1.3, 1.6, 0.22, 0.5), 5.0, 200);
    }

    static float[] generateCrash(Random r) {
        double seconds = 0.42;
        float[] out = Synth.silence(seconds);
        double[] starts = {0.000, 0.028, 0.061, 0.083};
        for (int i = 0; i < starts.length; i++) {
            // Each shard draws its own tilt in [0.9, 1.12), shifting all five partials together;
            // for example, tilt 1.1 moves 1180 Hz to 1298 Hz. The first shard mixes at 1.0 and
            // later ones at a random 0.55 to 0.75.
            double tilt = 0.9 + 0.22 * r.nextDouble();
            float[] shard = Synth.normalize(Synth.addResonance(Synth.bell(r, 0.0005, 9000, 1.0), 0.3,
                    new double[]{1180 * tilt, 2310 * tilt, 3470 * tilt, 4920 * tilt, 6180 * tilt},
                    new double[]{0.070, 0.055, 0.040, 0.030, 0.022},
                    new double[]{1.0, 0.8, 0.62, 0.42, 0.30}), 1.0f);
            Synth.mixIn(out, shard, starts[i], i == 0 ? 1.0 : 0.55 + 0.2 * r.nextDouble());
        }
        float[] body = Synth.normalize(Synth.addResonance(Synth.bell(r, 0.0015, 2400, 0.5), 0.12,
                new double[]{420, 690},
                new double[]{0.040, 0.030},
                new double[]{1.0, 0.6}), 1.0f);
        Synth.mixIn(out, body, 0.0, 0.5);
        Synth.mixIn(out, Synth.normalize(Synth.fadeOut(Synth.chirp(0.08, 150, 0.20, 40), 0.03), 1.0f), 0.0, 0.3);
        Synth.saturate(Synth.normalize(out, 1.0f), 1.3);
        return Synth.fadeInOut(Synth.reverb(out, 0.45, 0.35, 0.10, 0.06), 0.0, 40);
    }

    static float[] generateTom(Random r) {
        double seconds = 1.6;
        float[] out = Synth.silence(seconds);
        Synth.mixIn(out, NoiseSource.filteredNoise(r, 0.8, 58, 0.45), 0.0, 0.55);
        Synth.mixIn(out, generateMetal(r, 1.3, 0.92), 0.003, 0.9);
        // The lambda given to crackle falls from 900 at t = 0 to about 447 at t = 0.1. The stick
        // is band-passed and faded before normalizing, then mixed at 0.18.
        float[] stick = Synth.bandPass(Synth.crackle(r, 0.5, t -> 900 * Math.exp(-t * 7.0), 0.0015), 3000, 0.7);
        stick = Synth.fadeOut(stick, 0.20);
        Synth.mixIn(out, Synth.normalize(stick, 1.0f), 0.01, 0.18);
        Synth.mixIn(out, Synth.normalize(Synth.fadeOut(Synth.chirp(0.14, 95, 0.35, 30), 0.05), 1.0f), 0.0, 0.45);
        Synth.saturate(Synth.normalize(out, 1.0f), 1.9);
        return Synth.fadeInOut(Synth.reverb(out, 1.2, 1.4, 0.20, 0.4), 0.0, 150);
    }

    static float[] generateShaker(Random r) {
        double seconds = 0.16;
        float[] out = Synth.silence(seconds);
        // Two grains, the second 75 ms later at 0.6 and low-passed lower (2600 against 3000), with
        // no saturation or reverb.
        float[] grain1 = Synth.lowPass(Synth.normalize(Resonance.ringing(r, 0.30, 0.30), 1.0f), 3000, 0.7);
        Synth.mixIn(out, grain1, 0.0, 1.0);
        float[] grain2 = Synth.lowPass(Synth.normalize(Resonance.ringing(r, 0.32, 0.20), 1.0f), 2600, 0.7);
        Synth.mixIn(out, grain2, 0.075, 0.6);
        return Synth.fadeInOut(out, 0.0, 15);
    }
}
