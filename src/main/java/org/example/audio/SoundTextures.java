/*
 * Builds ambient effects (rain, thunder, wind, birds, stream, crickets, frogs, breeze, owl, ocean,
 * fire) as sample buffers. Each public generator allocates a silent buffer of fixed length and
 * mixes normalized noise, filtered, swept and resonant layers into it at set offsets and gains. It
 * then runs a fixed finishing chain: saturate, fade out, reverb, and a final fadeInOut. The
 * private soft-layer, swept-layer and hum helpers are shared building blocks. Every random layer
 * draws from the caller's Random in call order, so reordering statements changes which values each
 * layer receives.
 */
package org.example.audio;

import java.util.Random;

/**
 * Procedurally synthesised ambient sound effects, each returned as a buffer of samples.
 */
final class SoundTextures {
    static final double BASE_LEVEL = 0.45;
    static final double HIGH_LEVEL = 0.9;

    /**
     * Private so the class is only a holder for static generators and cannot be instantiated.
     */
    private SoundTextures() {}

    /**
     * Builds a dense bed of wind noise, short bursts, a decaying low-pass sweep and tone pops,
     * then adds a low carrier tone after saturation. Intensity lengthens the layers and divides
     * every decay constant, so it must be non-zero; callers use 0.7 to 1.5. For example, intensity
     * 0.7 gives a 1.12 s buffer and intensity 1.5 gives 1.6 s.
     */
    private static float[] generateSoftLayer(Random random, double intensity, double carrierHz, double gain) {
        double duration = 0.7 + intensity * 0.6;
        float[] out = Synth.silence(duration);

        float[] wind = Synth.windNoise(random, 0.0012 + intensity * 0.001, 110.0 / intensity);
        Synth.mixIn(out, Synth.normalize(wind, 1.0f), 0.0, gain);

        float[] droplets = Resonance.burst(random, 0.4 + intensity * 0.4, 160.0, 9.0 / intensity);
        Synth.mixIn(out, Synth.normalize(droplets, 1.0f), 0.003, 1.0);

        double lowpassDuration = 0.5 + intensity * 0.4;
        Synth.Curve lowpassEnvelope = t -> Synth.attackDecay(t, 0.0012, 20.0 / intensity);
        float[] raw = Synth.modulatedNoise(random, lowpassDuration, lowpassEnvelope);
        // Cutoff starts at 6780 Hz and falls toward 280 Hz. At intensity 1.0 and t = 0.1 s it is
        // 280 + 6500·e^-1.8 ≈ 1354 Hz; higher intensity slows the fall.
        float[] lowpass = Synth.stateVariableFilter(raw, 0,
                t -> 280 + 6500.0 * Math.exp(-t * 18.0 / intensity), 0.7);
        Synth.mixIn(out, Synth.normalize(lowpass, 1.0f), 0.0, 0.9);

        float[] pops = Resonance.toneBurst(random, 0.45 + intensity * 0.5, 60.0, 280, 0.004, 5.0 / intensity, 3.0);
        Synth.mixIn(out, Synth.normalize(pops, 1.0f), 0.005, 0.5 + intensity * 0.35);

        // The result of this call is not kept, so saturation is applied in place on out. The
        // carrier tone added next therefore bypasses it.
        Synth.saturate(Synth.normalize(out, 1.0f), 2.5);

        Synth.mixIn(out, Resonance.resonantTone(0.5 + intensity * 0.4, carrierHz, 0.6, 8.0 / Math.pow(intensity, 0.8), 2.2), 0.008, 0.8);

        // Unlike the public generators, this helper reassigns out from fadeOut and normalizes the
        // result, so callers receive a peak-normalized layer.
        out = Synth.fadeOut(out, 0.3);
        return Synth.normalize(out, 1.0f);
    }

    /**
     * Noise whose amplitude follows half a sine, zero at both ends and peaking at duration/2. It
     * is filtered with a centre that moves linearly from fromHz to toHz and then holds at toHz.
     * fromHz may be above or below toHz, giving falling or rising sweeps.
     */
    private static float[] generateSweptLayer(Random random, double duration, double fromHz, double toHz, double q) {
        float[] noise = Synth.modulatedNoise(random, duration, t -> Math.sin(Math.PI * Math.min(1.0, t / duration)));
        float[] swept = Synth.stateVariableFilter(noise, 2,
                t -> fromHz + (toHz - fromHz) * Math.min(1.0, t / duration), q);
        return Synth.normalize(swept, 1.0f);
    }

    /**
     * Layering order: a 70 ms drizzle ramp, then wind, soft bed, pats and a falling sweep, all
     * starting at start so they follow the drizzle.
     */
    static float[] generateRain(Random random) {
        double duration = 1.1;
        double start = 0.07;
        float[] out = Synth.silence(duration);

        // Amplitude grows as (t/0.07)² while the cutoff below climbs from 600 Hz to 4400 Hz by the
        // end of the 70 ms segment.
        float[] drizzle = Synth.modulatedNoise(random, start, t -> Math.pow(t / start, 2.0));
        Synth.mixIn(out, Synth.normalize(Synth.stateVariableFilter(drizzle, 2,
                t -> 600 + 3800.0 * t / start, 1.2), 1.0f), 0.0, 0.5);

        Synth.mixIn(out, Synth.normalize(Synth.bandPass(Synth.windNoise(random, 0.0009, 260.0), 900.0, 0.7), 1.0f), start, 0.7);
        Synth.mixIn(out, generateSoftLayer(random, 0.7, 52.0, 0.5), start, 0.75);

        float[] pats = Resonance.shapedBurst(random, 0.8,
                t -> Synth.smoothstep(t / 0.02) * Math.exp(-t * 5.0), 3600, 420, 1.2, 13.0);
        Synth.mixIn(out, Synth.normalize(pats, 1.0f), start + 0.01, 0.55);

        // The sweep falls from 1800 Hz to 500 Hz over 0.35 s and peaks in level at 0.175 s after
        // start.
        Synth.mixIn(out, generateSweptLayer(random, 0.35, 1800, 500.0, 1.0), start, 0.4);

        Synth.saturate(Synth.normalize(out, 1.0f), 1.6);
        Synth.fadeOut(out, 0.3);
        float[] wet = Synth.reverb(out, 1.0, 0.9, 0.14, 0.25);
        return Synth.fadeInOut(wet, 0.0, 80.0);
    }

    /**
     * rumble is kept in its own variable because it is mixed in directly and also seeds the
     * reflections after saturation.
     */
    static float[] generateThunder(Random random) {
        double duration = 2.0;
        float[] out = Synth.silence(duration);

        Synth.mixIn(out, Synth.normalize(Resonance.noiseBurst(random, 0.9), 1.0f), 0.0, 0.8);

        float[] rumble = generateSoftLayer(random, 1.0, 46.0, 0.9);
        Synth.mixIn(out, rumble, 0.0, 0.9);

        float[] crack = Resonance.shapedBurst(random, 1.6,
                t -> Synth.smoothstep(t / 0.04) * Math.exp(-t * 2.4), 4200, 380, 1.2, 12.0);
        Synth.mixIn(out, Synth.normalize(crack, 1.0f), 0.015, 0.6);

        float[] shimmer = Resonance.envelopedBurst(random, 1.4,
                t -> Synth.attackDecay(t, 0.05, 2.2));
        Synth.mixIn(out, Synth.normalize(shimmer, 1.0f), 0.05, 0.15);

        Synth.saturate(Synth.normalize(out, 1.0f), 1.5);

        // The three arrays line up by index, one reflection each. Here the reflection at 0.35 has
        // gain 0.25 and 1300 Hz, and the one at 0.8 has gain 0.13 and 700 Hz. Every call in this
        // class passes equal-length arrays.
        float[] echo = Resonance.reflections(random, Synth.truncate(rumble, 0.5), new double[]{0.35, 0.8}, new double[]{0.25, 0.13}, new double[]{1300.0, 700.0});
        Synth.mixIn(out, echo, 0.0, 1.0);

        Synth.fadeOut(out, 0.5);
        float[] wet = Synth.reverb(out, 1.3, 1.4, 0.16, 0.45);
        return Synth.fadeInOut(wet, 0.0, 150.0);
    }

    static float[] generateWind(Random random) {
        double duration = 3.2;
        double surge = 0.3;
        float[] out = Synth.silence(duration);

        // Rises as (t/0.3)^1.6 to 1 at surge, then decays. At t = 0.8 s the level is e^-3 ≈ 0.05,
        // so most layers are short gusts inside a 3.2 s buffer.
        Synth.Curve envelope = t -> t < surge
                ? Math.pow(t / surge, 1.6)
                : Math.exp(-(t - surge) * 6.0);

        // brown is indexed by the same sample index i as the render, so it must be created with
        // the same duration. It slowly scales the gust between 0.7 and 1.0 of its level.
        float[] brown = Synth.brownNoise(random, duration, 9.0);
        float[] gusty = Synth.render(duration, (t, i) ->
                Synth.randomSample(random) * envelope.at(t) * (0.7 + 0.3 * brown[i]));

        float[] body = Synth.stateVariableFilter(gusty, 2,
                t -> 220 + 900.0 * Math.min(1.0, t / surge), 1.4);
        Synth.mixIn(out, Synth.normalize(body, 1.0f), 0.0, 0.6);

        float[] roar = Synth.modulatedNoise(random, duration, envelope);
        Synth.mixIn(out, Synth.normalize(Resonance.resonate(roar, 80.0), 1.0f), 0.0, 0.6);

        float[] vortex = generateSoftLayer(random, 1.3, 42.0, 1.0);
        Synth.mixIn(out, vortex, surge, 1.0);

        // Six falling streaks, each higher and starting later. i = 0 sweeps 2200 to 300 Hz at 0.35
        // s with gain 0.34; i = 5 sweeps 3950 to 750 Hz at 0.9 s with gain 0.19.
        for (int i = 0; i < 6; i++) {
            double from = 2200.0 + i * 350.0;
            double to = 300.0 + i * 90.0;
            float[] streak = generateSweptLayer(random, 0.42, from, to, 1.1);
            Synth.mixIn(out, streak, surge + 0.05 + i * 0.11, 0.34 - i * 0.03);
        }

        float[] howl = Resonance.shapedBurst(random, 2.4,
                t -> Synth.smoothstep(t / 0.06) * Math.exp(-t * 1.3), 4600, 400, 1.2, 12.0);
        Synth.mixIn(out, Synth.normalize(howl, 1.0f), surge + 0.02, 0.55);

        // Two fixed-centre hiss bands, silent before surge and decaying at different rates. The
        // mixIn return value is used as the combined buffer.
        float[] highs = Synth.mixIn(
                Synth.stateVariableFilter(Synth.modulatedNoise(random, duration,
                        t -> t < surge ? 0.0 : Math.exp(-(t - surge) * 1.6)), 2, t -> 5200.0, 3.0),
                Synth.stateVariableFilter(Synth.modulatedNoise(random, duration,
                        t -> t < surge ? 0.0 : Math.exp(-(t - surge) * 2.2)), 2, t -> 3300.0, 3.0),
                0.0, 0.8);
        Synth.mixIn(out, Synth.normalize(highs, 1.0f), 0.0, 0.16);

        Synth.saturate(Synth.normalize(out, 1.0f), 1.45);

        // The low tone and foliage reflections come after saturation, so they are not driven by
        // it.
        Synth.mixIn(out, Resonance.resonantTone(0.8, 38.0, 0.6, 5.0, 2.1), surge + 0.008, 0.5);
        float[] foliage = Resonance.reflections(random, Synth.truncate(vortex, 0.7),
                new double[]{0.5, 1.1, 1.8}, new double[]{0.3, 0.18, 0.1},
                new double[]{1200.0, 750.0, 450.0});
        Synth.mixIn(out, foliage, surge, 1.0);

        Synth.fadeOut(out, 0.8);
        float[] wet = Synth.reverb(out, 1.8, 2.2, 0.2, 0.8);
        return Synth.fadeInOut(wet, 0.0, 250.0);
    }

    static float[] generateBirds(Random random) {
        double duration = 1.7;
        float[] out = Synth.silence(duration);

        // The wind bed and soft layer run under the whole call; the bird layers start 0 to 60 ms
        // in.
        Synth.mixIn(out, Synth.normalize(Synth.windNoise(random, 0.0008, 320.0), 1.0f), 0.0, 0.9);
        Synth.mixIn(out, generateSoftLayer(random, 0.9, 50.0, 0.6), 0.004, 0.8);

        // Warble swings the pulse envelope between 0.4 and 1.0 at 40 rad/s, roughly 6.4 cycles per
        // second.
        float[] whistle = Resonance.pulses(random, 0.5, t -> {
            double warble = 0.7 + 0.3 * Math.sin(t * 40.0);
            return Synth.attackDecay(t, 0.004, 8.0) * warble;
        }, 4.0, 80);
        Synth.mixIn(out, Synth.normalize(whistle, 1.0f), 0.01, 0.65);

        float[] whisper = Synth.steppedNoise(random, 0.15,
                t -> Synth.attackDecay(t, 0.001, 18.0), 30);
        whisper = Synth.addResonance(whisper, 1.0,
                new double[]{1900, 2900, 4300, 6100},
                new double[]{0.30, 0.24, 0.18, 0.12},
                new double[]{1.0, 0.8, 0.6, 0.45});
        Synth.mixIn(out, Synth.normalize(whisper, 1.0f), 0.01, 0.55);

        // Chop rate starts at 45 and decays with e^(-2.4t). The smoothstep argument crosses 0 at t
        // = 0.08 s and 1 at t = 0.18 s, gating the start of the trill.
        float[] trill = Synth.choppedNoise(random, 1.3,
                t -> 45.0 * Math.exp(-t * 2.4) * Synth.smoothstep((t - 0.08) / 0.10), 0.8);
        trill = Synth.addResonance(trill, 1.4,
                new double[]{3700, 5300, 7700},
                new double[]{0.09, 0.07, 0.05},
                new double[]{1.0, 0.7, 0.5});
        Synth.mixIn(out, Synth.normalize(trill, 1.0f), 0.06, 0.30);

        float[] chirps = Synth.modulatedNoise(random, 0.9,
                t -> Synth.attackDecay(t, 0.02, 4.0));
        // Filter centre glides down from 3800 Hz to 2300 Hz over the first 0.8 s, then holds.
        chirps = Synth.stateVariableFilter(chirps, 2,
                t -> 3800 - 1500 * Math.min(1.0, t / 0.8), 0.9);
        Synth.mixIn(out, Synth.normalize(chirps, 1.0f), 0.0, 0.3);

        Synth.saturate(Synth.normalize(out, 1.0f), 1.7);
        Synth.fadeOut(out, 0.4);
        float[] wet = Synth.reverb(out, 1.1, 1.1, 0.15, 0.3);
        return Synth.fadeInOut(wet, 0.0, 100.0);
    }

    static float[] generateStream(Random random) {
        double duration = 3.0;
        double surge = 0.45;
        float[] out = Synth.silence(duration);

        // Rises to 1 at surge (0.45 s), then settles toward 0.6 rather than zero. At t = 2.0 s it
        // is 0.6 + 0.4·e^-1.86 ≈ 0.66, giving a sustained flow.
        Synth.Curve flowEnvelope = t -> t < surge
                ? Math.pow(t / surge, 1.5)
                : 0.6 + 0.4 * Math.exp(-(t - surge) * 1.2);

        float[] brown = Synth.brownNoise(random, duration, 6.0);
        // The extra factor closes the body after 2.4 s. At t = 2.9 s it is e^-2 ≈ 0.14, before the
        // 3.0 s buffer ends.
        float[] body = Synth.render(duration, (t, i) ->
                Synth.randomSample(random) * flowEnvelope.at(t) * (0.65 + 0.35 * brown[i])
                        * (t > 2.4 ? Math.exp(-(t - 2.4) * 4.0) : 1.0));
        float[] water = Synth.stateVariableFilter(body, 2,
                t -> 400 + 1400.0 * Math.min(1.0, t / 1.2), 0.9);
        Synth.mixIn(out, Synth.normalize(water, 1.0f), 0.0, 0.8);

        float[] trickle = Synth.render(duration, (t, i) -> {
            // Zero before surge, ramps in over 0.4 s, and decays after 1.6 s. The narrow filter
            // below, with q 6.0, wobbles around 720 Hz.
            double lowerAmp = t < surge
                    ? 0.0
                    : Synth.smoothstep((t - surge) / 0.4) * Math.exp(-Math.max(0.0, t - 1.6) * 1.6);
            return Synth.randomSample(random) * lowerAmp;
        });
        float[] underflow = Synth.stateVariableFilter(trickle, 2,
                t -> 720 + 90.0 * Math.sin(t * 3.1), 6.0);
        Synth.mixIn(out, Synth.normalize(underflow, 1.0f), 0.0, 0.35);

        float[] rush = Synth.bandPass(Synth.windNoise(random, 0.0009, 200.0), 700.0, 0.7);
        Synth.mixIn(out, Synth.normalize(rush, 1.0f), surge, 0.8);

        float[] cascade = generateSoftLayer(random, 1.4, 40.0, 1.0);
        Synth.mixIn(out, cascade, surge, 1.0);

        float[] bubbles = Resonance.pulses(random, 1.1,
                t -> Synth.attackDecay(t, 0.006, 3.4), 7.0, 150);
        Synth.mixIn(out, Synth.normalize(bubbles, 1.0f), surge + 0.02, 0.5);

        // Chop rate decays from 60 with e^(-1.4t). The rapids enter at surge + 0.1 = 0.55 s.
        float[] rapids = Synth.choppedNoise(random, 2.2,
                t -> 60.0 * Math.exp(-t * 1.4), 0.8);
        rapids = Synth.addResonance(rapids, 2.4,
                new double[]{4100, 5900, 8300},
                new double[]{0.10, 0.08, 0.06},
                new double[]{1.0, 0.7, 0.5});
        Synth.mixIn(out, Synth.normalize(rapids, 1.0f), surge + 0.1, 0.22);

        Synth.saturate(Synth.normalize(out, 1.0f), 1.4);

        Synth.mixIn(out, Resonance.resonantTone(1.0, 36.0, 0.7, 4.8, 2.3), surge + 0.008, 0.55);
        float[] foliage = Resonance.reflections(random, Synth.truncate(cascade, 0.7),
                new double[]{0.5, 1.1}, new double[]{0.3, 0.16},
                new double[]{1100.0, 600.0});
        Synth.mixIn(out, foliage, surge, 1.0);

        Synth.fadeOut(out, 0.6);
        float[] wet = Synth.reverb(out, 1.9, 2.4, 0.2, 0.9);
        return Synth.fadeInOut(wet, 0.0, 250.0);
    }

    /**
     * Unlike the other public generators, no reverb pass runs here. The layers share one onset
     * curve, so they fade in and out together.
     */
    static float[] generateCrickets(Random random) {
        double duration = 5.8;
        // Smoothstep fade-in over the first 0.6 s; after 5.0 s, decays as e^(-5(t-5)), reaching
        // e^-4 ≈ 0.018 at the 5.8 s end.
        Synth.Curve onset = t -> {
            double fade = Synth.smoothstep(t / 0.6);
            return fade * (t > 5.0 ? Math.exp(-(t - 5.0) * 5.0) : 1.0);
        };

        // drift is shared by trill and reedTicks, so their slow level changes move together;
        // flutter drives only tick.
        float[] drift = Synth.brownNoise(random, duration, 0.9);
        float[] flutter = Synth.brownNoise(random, duration, 4.0);

        float[] trill = Synth.render(duration, (t, i) ->
                Synth.randomSample(random) * onset.at(t) * (0.55 + 0.45 * drift[i]));
        // Centre wanders sinusoidally between 260 Hz and 780 Hz with a period of about 4.8 s.
        trill = Synth.stateVariableFilter(trill, 2,
                t -> 520 + 260.0 * Math.sin(t * 1.3), 1.1);

        float[] tick = Synth.render(duration, (t, i) ->
                Synth.randomSample(random) * onset.at(t) * (0.5 + 0.5 * flutter[i]));
        tick = Synth.stateVariableFilter(tick, 2,
                t -> 900.0, 7.0);

        float[] hiss = Synth.modulatedNoise(random, duration, onset);
        hiss = Synth.stateVariableFilter(hiss, 2,
                t -> 5200.0, 1.2);

        float[] reedTicks = Synth.render(duration, (t, i) ->
                Synth.randomSample(random) * onset.at(t) * (0.6 + 0.4 * drift[i]));
        float[] reed = Resonance.resonate(reedTicks, 110.0);

        float[] out = Synth.silence(duration);
        Synth.mixIn(out, Synth.normalize(trill, 1.0f), 0.0, 1.0);
        Synth.mixIn(out, Synth.normalize(tick, 1.0f), 0.0, 0.35);
        Synth.mixIn(out, Synth.normalize(hiss, 1.0f), 0.0, 0.18);
        Synth.mixIn(out, Synth.normalize(reed, 1.0f), 0.0, 0.6);

        Synth.saturate(Synth.normalize(out, 1.0f), 1.3);
        return Synth.fadeInOut(out, 5.0, 50.0);
    }

    static float[] generateFrogs(Random random) {
        double duration = 2.8;
        float[] out = Synth.silence(duration);

        Synth.mixIn(out, Synth.normalize(Synth.windNoise(random, 0.0008, 300.0), 1.0f), 0.0, 1.0);
        float[] bed = generateSoftLayer(random, 1.5, 40.0, 0.9);
        Synth.mixIn(out, bed, 0.004, 1.0);

        // Five croaks staggered by 45 ms, starting at 0.01, 0.055, 0.1, 0.145 and 0.19 s. Gain
        // falls from 0.5 to 0.3, and the first resonance rises from 2100 Hz to 2820 Hz.
        for (int i = 0; i < 5; i++) {
            double start = 0.01 + i * 0.045;
            double centreBase = 2100.0 + i * 180.0;
            float[] croak = Synth.steppedNoise(random, 0.12,
                    t -> Synth.attackDecay(t, 0.0008, 22.0), 30);
            croak = Synth.addResonance(croak, 1.1,
                    new double[]{centreBase, 3300.0 + i * 220.0, 5000.0 + i * 260.0, 6900.0},
                    new double[]{0.30, 0.24, 0.17, 0.11},
                    new double[]{1.0, 0.8, 0.6, 0.4});
            Synth.mixIn(out, Synth.normalize(croak, 1.0f), start, 0.5 - i * 0.05);
        }

        float[] throat = Resonance.pulses(random, 0.8,
                t -> Synth.attackDecay(t, 0.002, 6.0), 5.0, 90);
        Synth.mixIn(out, Synth.normalize(throat, 1.0f), 0.0, 0.55);

        // The smoothstep argument crosses 0 at 0.10 s and 1 at 0.25 s, delaying the chorus. The
        // chop rate decays from 90.
        float[] chorus = Synth.choppedNoise(random, 2.4,
                t -> 90.0 * Math.exp(-t * 1.6) * Synth.smoothstep((t - 0.10) / 0.15), 0.8);
        chorus = Synth.addResonance(chorus, 2.6,
                new double[]{3900, 5600, 8100},
                new double[]{0.09, 0.07, 0.05},
                new double[]{1.0, 0.7, 0.5});
        Synth.mixIn(out, Synth.normalize(chorus, 1.0f), 0.05, 0.35);

        Synth.saturate(Synth.normalize(out, 1.0f), 1.6);

        Synth.mixIn(out, Resonance.resonantTone(0.9, 38.0, 0.6, 5.0, 2.2), 0.008, 0.55);
        float[] foliage2 = Resonance.reflections(random, Synth.truncate(bed, 0.6),
                new double[]{0.45, 1.0}, new double[]{0.28, 0.14},
                new double[]{1200.0, 650.0});
        Synth.mixIn(out, foliage2, 0.0, 1.0);

        Synth.fadeOut(out, 0.7);
        float[] wet = Synth.reverb(out, 1.6, 1.9, 0.18, 0.6);
        return Synth.fadeInOut(wet, 0.0, 200.0);
    }

    /**
     * A short 0.5 s hum layer. intensity only scales the halo tone's gain, so 1.2 gives 0.36 and
     * 1.0 gives 0.3; the noise layers do not depend on it.
     */
    private static float[] generateHum(Random random, double intensity) {
        double duration = 0.5;
        float[] out = Synth.silence(duration);

        float[] field = Synth.modulatedNoise(random, duration,
                t -> Synth.attackDecay(t, 0.03, 9.0));
        field = Resonance.resonate(field, 180.0);
        Synth.mixIn(out, Synth.normalize(field, 1.0f), 0.0, 1.0);

        float[] tone = Synth.modulatedNoise(random, duration,
                t -> Synth.attackDecay(t, 0.02, 7.0));
        tone = Synth.stateVariableFilter(tone, 2,
                t -> 700 + 500.0 * Math.exp(-t * 8.0), 0.9);
        Synth.mixIn(out, Synth.normalize(tone, 1.0f), 0.0, 0.7);

        float[] shimmer = Synth.steppedNoise(random, 0.3,
                t -> Synth.attackDecay(t, 0.01, 10.0), 12);
        shimmer = Synth.bandPass(shimmer, 2500.0, 0.7);
        Synth.mixIn(out, Synth.normalize(shimmer, 1.0f), 0.01, 0.2);

        float[] halo = Resonance.resonantTone(0.3, 62.0, 0.4, 14.0, 1.6);
        Synth.mixIn(out, halo, 0.01, 0.3 * intensity);

        return Synth.normalize(out, 1.0f);
    }

    static float[] generateBreeze(Random random) {
        double duration = 1.4;
        float[] out = Synth.silence(duration);

        // Two hums, the second 0.32 s later and slightly quieter, form the body before the draft
        // enters at 0.05 s.
        Synth.mixIn(out, generateHum(random, 1.2), 0.0, 1.0);
        Synth.mixIn(out, generateHum(random, 1.0), 0.32, 0.85);

        float[] brown = Synth.brownNoise(random, duration, 14.0);
        // Fades in over 0.15 s and holds until 0.5 s, then decays at 2.6 per second. Brown noise
        // varies the level between 0.7 and 1.0.
        float[] draft = Synth.render(duration, (t, i) -> Synth.randomSample(random) * Synth.smoothstep(t / 0.15)
                * Math.exp(-Math.max(0.0, t - 0.5) * 2.6) * (0.7 + 0.3 * brown[i]));
        draft = Synth.stateVariableFilter(draft, 2,
                t -> 500 + 1600.0 * Math.min(1.0, t / 0.7), 0.8);
        Synth.mixIn(out, Synth.normalize(draft, 1.0f), 0.05, 0.55);

        Synth.saturate(Synth.normalize(out, 1.0f), 1.4);
        Synth.fadeOut(out, 0.3);
        float[] wet = Synth.reverb(out, 1.1, 1.0, 0.14, 0.3);
        return Synth.fadeInOut(wet, 0.0, 80.0);
    }

    static float[] generateOwl(Random random) {
        double duration = 2.0;
        float[] out = Synth.silence(duration);

        Synth.mixIn(out, generateSoftLayer(random, 1.0, 48.0, 0.6), 0.0, 0.85);

        float[] call = Resonance.toneBurst(random, 1.0, 110.0, 420.0, 0.03, 2.6, 2.0);
        Synth.mixIn(out, Synth.normalize(call, 1.0f), 0.01, 0.5);

        // Smoothstep attack over 0.18 s, then exponential release starting at 0.2 s. It is shared
        // by the three coo bands so they swell together.
        Synth.Curve notes = t -> {
            double attack = 0.18;
            double release = 2.2;
            double env = Synth.smoothstep(t / attack);
            return env * Math.exp(-Math.max(0.0, t - 0.2) * release);
        };

        float[] coo1 = Synth.stateVariableFilter(Synth.modulatedNoise(random, duration, notes), 2, t -> 3600.0, 4.0);
        float[] coo2 = Synth.stateVariableFilter(Synth.modulatedNoise(random, duration, notes), 2, t -> 5400.0, 5.0);
        // mixIn returns coo1 with coo2 added at 0.8. That buffer, held as dove, then receives coo3
        // at 0.6 before being normalized into out.
        float[] dove = Synth.mixIn(coo1, coo2, 0.0, 0.8);
        float[] coo3 = Synth.stateVariableFilter(Synth.modulatedNoise(random, duration, notes), 2, t -> 2400.0, 4.0);
        Synth.mixIn(dove, coo3, 0.0, 0.6);
        Synth.mixIn(out, Synth.normalize(dove, 1.0f), 0.02, 0.3);

        // Rising sweep from 500 Hz to 2600 Hz over 0.6 s, unlike the falling sweeps in rain and
        // wind.
        float[] air = generateSweptLayer(random, 0.6, 500.0, 2600.0, 0.9);
        Synth.mixIn(out, air, 0.0, 0.3);

        Synth.saturate(Synth.normalize(out, 1.0f), 1.35);
        Synth.fadeOut(out, 0.5);
        float[] wet = Synth.reverb(out, 1.5, 1.8, 0.2, 0.6);
        return Synth.fadeInOut(wet, 0.0, 150.0);
    }

    static float[] generateOcean(Random random) {
        double duration = 3.8;
        double surge = 0.9;
        float[] out = Synth.silence(duration);

        // Product of three stages: an attack over 0.5 s, a lift from 0.55 to 1.0 between 0.9 and
        // 1.2 s, and a release after 2.4 s. At t = 3.0 s the release factor is e^-1.08 ≈ 0.34.
        Synth.Curve swell = t -> {
            double attack = Synth.smoothstep(t / 0.5);
            double lift = 0.55 + 0.45 * Synth.smoothstep((t - surge) / 0.3);
            double release = Math.exp(-Math.max(0.0, t - (surge + 1.5)) * 1.8);
            return attack * lift * release;
        };

        float[] sea = Synth.silence(duration);
        double[] waves = {98.0, 98.6, 97.3, 147.2, 146.5};
        for (int k = 0; k < waves.length; k++) {
            // Copied into f1 because the loop variable k is not effectively final and cannot be
            // captured by the lambda. The first three pitches get gain 0.35 and the last two 0.22.
            double f1 = waves[k];
            float[] wave = Synth.pluckedNoise(random, duration, t -> f1, 0.5, 0.05);
            Synth.applyEnvelope(wave, swell);

            // clone gives each high-pass its own copy of the enveloped wave. The uncloned wave
            // goes last to lowPass, so no filter's input is altered by another filter.
            float[] combed = Synth.highPass(wave.clone(), 520 + 30 * k, 3.0);
            combed = Synth.mixIn(combed, Synth.highPass(wave.clone(), 880 + 40 * k, 4.0), 0.0, 0.7);
            Synth.mixIn(combed, Synth.highPass(wave.clone(), 2500.0, 6.0), 0.0, 0.2);
            Synth.mixIn(combed, Synth.lowPass(wave, 300.0, 0.7), 0.0, 0.5);

            Synth.mixIn(sea, Synth.normalize(combed, 1.0f), 0.0, k < 3 ? 0.35 : 0.22);
        }
        float[] swirl = Synth.modulatedNoise(random, duration, swell);
        swirl = Synth.stateVariableFilter(swirl, 2, t -> 700.0, 1.2);
        Synth.mixIn(sea, Synth.normalize(swirl, 1.0f), 0.0, 0.12);

        Synth.saturate(Synth.normalize(sea, 1.0f), 1.3);
        Synth.mixIn(out, Synth.normalize(sea, 1.0f), 0.0, 0.75);

        // Three slaps at 0, 0.3 and 0.6 s. The chirp starts at 56, 59 and 62 and the gains are
        // 0.4, 0.5 and 0.6, so later slaps are louder.
        double[] slaps = {0.0, 0.3, 0.6};
        for (int j = 0; j < slaps.length; j++) {
            double slapStart = slaps[j];
            float[] slap = Synth.mixIn(
                    Synth.normalize(Synth.chirp(0.4, 56 + 3 * j, 0.4, 9.0), 1.0f),
                    Synth.normalize(Resonance.toneBurst(random, 0.3, 60, 220, 0.003, 12.0, 3.0), 1.0f),
                    0.004, 0.6);
            Synth.mixIn(out, slap, slapStart, 0.4 + 0.1 * j);
        }

        float[] rumble = generateSoftLayer(random, 1.3, 42.0, 0.6);
        Synth.mixIn(out, rumble, surge, 0.95);

        // Silent before surge, ramps in over 0.25 s, and decays after 1.2 s. The two sizzle bands
        // therefore enter with the rumble layer.
        Synth.Curve fizz = t -> {
            if (t < surge) {
                return 0.0;
            }
            return Synth.smoothstep((t - surge) / 0.25) * Math.exp(-Math.max(0.0, t - surge - 0.3) * 1.4);
        };
        float[] sizzle = Synth.mixIn(
                Synth.stateVariableFilter(Synth.modulatedNoise(random, duration, fizz), 2, t -> 3900.0, 4.0),
                Synth.stateVariableFilter(Synth.modulatedNoise(random, duration, fizz), 2, t -> 5800.0, 5.0),
                0.0, 0.8);
        Synth.mixIn(out, Synth.normalize(sizzle, 1.0f), 0.0, 0.22);

        Synth.saturate(Synth.normalize(out, 1.0f), 1.25);

        Synth.mixIn(out, Resonance.resonantTone(0.9, 38.0, 0.6, 5.0, 2.1), surge + 0.008, 0.5);
        float[] foliage3 = Resonance.reflections(random, Synth.truncate(rumble, 0.6),
                new double[]{0.5, 1.1}, new double[]{0.26, 0.14},
                new double[]{1100.0, 650.0});
        Synth.mixIn(out, foliage3, surge, 1.0);

        Synth.fadeOut(out, 0.8);
        float[] wet = Synth.reverb(out, 2.0, 2.6, 0.24, 1.0);
        return Synth.fadeInOut(wet, 0.0, 250.0);
    }

    static float[] generateFire(Random random) {
        double duration = 0.9;
        float[] out = Synth.silence(duration);

        // A 0.16 s rising sweep (400 to 1600 Hz) opens the sound; the soft bed, ember and crackle
        // start at 0.14 to 0.16 s, as the sweep ends.
        Synth.mixIn(out, generateSweptLayer(random, 0.16, 400.0, 1600.0, 1.1), 0.0, 0.5);

        Synth.mixIn(out, generateSoftLayer(random, 0.75, 56.0, 0.7), 0.14, 0.85);

        float[] ember = Synth.bell(random, 0.003, 2600.0, 0.5);
        // Three resonances at 820, 1370 and 2210 Hz, with gains falling from 0.25 to 0.12. The
        // array lengths match as in the other addResonance calls.
        ember = Synth.addResonance(ember, 0.6,
                new double[]{820, 1370, 2210},
                new double[]{0.25, 0.18, 0.12},
                new double[]{1.0, 0.6, 0.35});
        Synth.mixIn(out, Synth.normalize(ember, 1.0f), 0.14, 0.3);

        float[] crackle = Synth.modulatedNoise(random, 0.6,
                t -> Synth.attackDecay(t, 0.03, 5.0));
        crackle = Synth.stateVariableFilter(crackle, 2, t -> 4400.0, 3.0);
        Synth.mixIn(out, Synth.normalize(crackle, 1.0f), 0.16, 0.18);

        Synth.saturate(Synth.normalize(out, 1.0f), 1.5);
        Synth.fadeOut(out, 0.25);
        float[] wet = Synth.reverb(out, 0.9, 0.8, 0.14, 0.2);
        return Synth.fadeInOut(wet, 0.0, 60.0);
    }

}
