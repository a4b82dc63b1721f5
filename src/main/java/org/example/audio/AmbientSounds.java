/*
 * Builds short sound effects as float sample arrays, one static generator per effect, each taking
 * a caller-supplied Random. Most generators follow one path: get noise, tone and resonance layers
 * from Synth and Resonance, normalize each layer and mix it into a silent buffer at a start time
 * and gain, saturate the mix, then add later layers, reverb and a closing fade. The only thing the
 * generators share is the Random passed in. Each layer draws from it in a fixed order, so a seeded
 * Random gives the same sound only while that call order is kept. buildShimmer is called only by
 * generateDrift.
 */
package org.example.audio;

import java.util.Random;

/**
 * Procedurally synthesised sound effects, built from noise, oscillators, filters and resonators
 * provided by {@link Synth} and {@link Resonance}.
 */
final class AmbientSounds {
    /**
     * Private so the class is used only through its static generators.
     */
    private AmbientSounds() {
    }

    /** Length of the fade-out that closes the drift sound. */
    static final double fadeWidth = 0.8;

    /** A short resonant shimmer that is layered repeatedly over the drift sound. */
    private static float[] buildShimmer(Random random) {
        // The two resonant bodies start at 0.0 and 0.19 and share this 0.5 s buffer with the noise
        // glitter, which is normalized before mixing at gain 0.35.
        float[] shimmer = Synth.silence(0.5);
        Synth.mixIn(shimmer, Resonance.resonate(0.22, 46.0, 0.25, 16.0, 1.6), 0.0, 1.0);
        float[] glitter = Resonance.resonate(Synth.modulatedNoise(random, 0.12, t -> Synth.attackDecay(t, 0.004, 30.0)), 90.0);
        Synth.mixIn(shimmer, Synth.normalize(glitter, 1.0f), 0.0, 0.35);
        Synth.mixIn(shimmer, Resonance.resonate(0.18, 52.0, 0.2, 20.0, 1.4), 0.19, 0.6);
        return shimmer;
    }

    /**
     * Renders the 4.5 s drift sound: a swelling two-tone pad with filtered noise, crackle and air,
     * plus repeated shimmer hits.
     */
    static float[] generateDrift(Random random) {
        double duration = 4.5;
        double tailStart = 3.62;
        double riseWidth = 1.2;
        // Linear ramp from 0 to 1 over the first riseWidth seconds, then held at 1; for example t
        // = 0.6 gives 0.5. Several layers below reuse it for level, cutoff and density.
        Synth.Curve rise = t -> Math.min(1.0, t / riseWidth);
        // Stays at 1 until tailStart, then falls linearly; for example t = 4.02 gives 1 - 0.4/0.8
        // = 0.5.
        Synth.Curve gate = t -> t < tailStart ? 1.0 : Math.max(0.0, 1.0 - (t - tailStart) / fadeWidth);

        // Single-element arrays let the render lambda update the oscillator phases, since a lambda
        // may only capture effectively final locals. The phase advances once per call, so the
        // pitch assumes one call per sample in time order.
        double[] slowPhase = {0.0};
        double[] longPhase = {0.0};
        float[] pad = Synth.render(duration, (t, i) -> {
            // per-sample phase steps of the two tones
            slowPhase[0] = (slowPhase[0] + 0.0009070294784580499) % 1.0;
            // The modulo keeps each phase in [0, 1) so the sine arguments stay small over the
            // whole render.
            longPhase[0] = (longPhase[0] + 0.0013605442176870747) % 1.0;
            // Swings between 0.6 and 1.0 with a period of 2 / 2.5 = 0.8 s; it is at its low point
            // at t = 0.4, 1.2, 2.0 and so on, the same times as the shimmer hits below.
            double swell = 0.8 + 0.2 * Math.cos(2.5 * Math.PI * t);
            double organ = Math.sin(2.0 * Math.PI * slowPhase[0])
                    + 0.45 * Math.sin(2.0 * Math.PI * longPhase[0]);
            // The pad starts at 15% level and reaches full level at 1.2 s, because 0.15 + 0.85 *
            // rise goes from 0.15 to 1.
            return organ * (0.15 + 0.85 * rise.at(t)) * swell * gate.at(t);
        });
        Synth.saturate(Synth.normalize(pad, 1.0f), 2.2);
        // The high-pass runs on a copy, so pad itself is left intact until this call adds the
        // filtered copy back onto it.
        Synth.mixIn(pad, Synth.highPass(pad.clone(), 160.0, 1.0), 0.0, 1.0);
        // Read by index in the sweep lambda below, so it must be at least as long as that render.
        // Both use the same duration.
        float[] shimmer = Synth.brownNoise(random, duration, 5.0);
        float[] sweep = Synth.resonantFilter(Synth.render(duration, (t, i) ->
                        Synth.randomSample(random)
                         * (0.2 + 0.8 * rise.at(t))
                         * (0.8 + 0.2 * shimmer[i])
                         * gate.at(t)),
                2, t -> 250.0 * Math.pow(9.6, rise.at(t)), t -> 1.2 + 3.0 * rise.at(t));
        // The crackle argument grows from 60 at t = 0 to 960 at full rise; at t = 0.6, rise^1.5 is
        // about 0.354, giving about 378.
        float[] drops = Synth.crackle(random, duration, t -> 60.0 + 900.0 * Math.pow(rise.at(t), 1.5), 0.0015);
        drops = Synth.bandPass(drops, 4500.0, 0.7);
        Synth.applyEnvelope(drops, t -> (0.2 + 0.8 * rise.at(t)) * gate.at(t));
        float[] air = Synth.modulatedNoise(random, duration, t -> (0.3 + 0.7 * rise.at(t)) * gate.at(t));
        air = Synth.stateVariableFilter(air, 2, t -> 6500.0, 2.5);

        float[] sound = Synth.silence(duration);
        Synth.mixIn(sound, Synth.normalize(pad, 1.0f), 0.0, 0.6);
        Synth.mixIn(sound, Synth.normalize(sweep, 1.0f), 0.0, 0.42);
        Synth.mixIn(sound, Synth.normalize(drops, 1.0f), 0.0, 0.22);
        Synth.mixIn(sound, Synth.normalize(air, 1.0f), 0.0, 0.12);
        // The shimmer hits are added after this saturation, so their level is set only by the
        // gains in the loop below.
        Synth.saturate(Synth.normalize(sound, 1.0f), 1.3);

        float[] gem = Synth.normalize(buildShimmer(random), 1.0f);
        // The loop places hits at about 0.4, 1.2, 2.0, 2.8 and 3.6, five in all, since the next
        // step (4.4) is past tailStart. The first hit gets gain 0.35 + 0.5 * (0.4 / 1.2), about
        // 0.52, and later hits get 0.85.
        for (double tick = 0.4; tick < tailStart; tick += 0.8) {
            Synth.mixIn(sound, gem, tick, 0.35 + 0.5 * Math.min(1.0, tick / riseWidth));
        }
        // A short smoothstep ramp over the first 0.05 s softens the onset after the layers have
        // been summed.
        Synth.applyEnvelope(sound, t -> Synth.smoothstep(t / 0.05));
        return Synth.fadeInOut(sound, 0.0, 30.0);
    }

    /** Renders a 1.6 s sound of gritty noise and resonant clatter with a formant-shaped bell. */
    static float[] generateRustle(Random random) {
        double duration = 1.6;
        // The grit layers are built in a 0.8 s buffer and later mixed into the 1.6 s sound at
        // offset 0, so they occupy its first half.
        float[] grit = Synth.silence(0.8);
        Synth.mixIn(grit, Synth.normalize(Synth.windNoise(random, 0.0012, 160.0), 1.0f), 0.0, 1.2);
        // The small offsets of 0.002 and 0.003 stagger the layers by a few milliseconds instead of
        // starting them all at once.
        Synth.mixIn(grit, Synth.normalize(Resonance.resonate(random, 0.35, 140.0, 12.0), 1.0f), 0.002, 0.9);

        float[] rattle = Resonance.resonate(random, 0.5, 70.0, 320.0, 0.002, 9.0, 3.0);
        Synth.mixIn(grit, Synth.normalize(rattle, 1.0f), 0.003, 0.9);

        float[] chunks = Resonance.resonate(random, 0.25, t -> Synth.attackDecay(t, 0.001, 14.0), 5.0, 120);
        Synth.mixIn(grit, Synth.normalize(chunks, 1.0f), 0.0, 0.5);
        Synth.saturate(Synth.normalize(grit, 1.0f), 2.5);

        float[] clack = Synth.bell(random, 0.002, 7000.0, 0.6);
        // The three arrays are read in parallel, with five entries each, so a sixth frequency
        // needs matching entries in the other two.
        clack = Synth.addResonance(clack, 1.2,
                new double[]{620.0, 1180.0, 1710, 2630, 3480},
                new double[]{0.9, 0.7, 0.5, 0.35, 0.25},
                new double[]{1.0, 0.7, 0.55, 0.4, 0.25});

        float[] sound = Synth.silence(duration);
        Synth.mixIn(sound, grit, 0.0, 1.0);
        Synth.mixIn(sound, Synth.normalize(clack, 1.0f), 0.001, 0.35);
        // The low resonant body and the chips are mixed in after this saturation, so they stay
        // outside its drive.
        Synth.saturate(Synth.normalize(sound, 1.0f), 1.3);
        Synth.mixIn(sound, Resonance.resonate(0.5, 48.0, 0.45, 9.0, 2.0), 0.006, 0.55);
        float[] chips = Resonance.resonate(random, duration, 3, 0.05, 0.6, 400.0);
        Synth.mixIn(sound, Synth.normalize(chips, 1.0f), 0.0, 0.2);
        Synth.fadeOut(sound, 0.4);
        // The fade-out is applied before the reverb, and the final fade is applied to the reverb's
        // output.
        return Synth.fadeInOut(Synth.reverb(sound, 1.4, 1.4, 0.16, 0.45), 0.0, 100.0);
    }

    /** Renders a 0.95 s bright bell ring with a late noise swell. */
    static float[] generateHum(Random random) {
        double duration = 0.95;
        float[] hum = Synth.silence(duration);
        float[] ring = Synth.bell(random, 0.0006, 12000.0, 0.2);
        ring = Synth.addResonance(ring, duration, new double[]{3150, 4725, 6300},
                new double[]{1.4, 0.9, 0.6}, new double[]{1.0, 0.35, 0.15});
        Synth.mixIn(hum, Synth.normalize(ring, 1.0f), 0.01, 0.55);

        float[] air = Synth.modulatedNoise(random, duration, t -> 0.25 * Synth.smoothstep(t / 0.2));
        air = Synth.highPass(air, 9000.0, 2.0);
        Synth.mixIn(hum, Synth.normalize(air, 1.0f), 0.0, 0.04);

        // hollow is 0 until 0.62 s, then ramps as ((t - 0.62) / 0.31)^2.2 up to 1 at 0.93. It is
        // multiplied by a taper that drops to 0 at the 0.95 s end. For example, t = 0.775 gives
        // 0.5^2.2, about 0.22, and t = 0.94 gives 1 * 0.5.
        double hollowAt = 0.62;
        Synth.Curve hollow = t -> t < hollowAt ? 0
                : Math.pow(Math.min(1.0, (t - hollowAt) / 0.31), 2.2)
                * Math.min(1.0, (duration - t) / 0.02);
        float[] thin = Synth.modulatedNoise(random, duration, hollow);
        // The cutoff follows the same curve, so it moves from 600 to 3800 as hollow goes from 0 to
        // 1.
        thin = Synth.stateVariableFilter(thin, 2, t -> 600.0 + 3200.0 * hollow.at(t), 1.2);
        Synth.mixIn(hum, Synth.normalize(thin, 1.0f), 0.0, 0.3);

        float[] grit = Synth.modulatedNoise(random, duration, hollow);
        grit = Resonance.resonate(grit, 120.0);
        Synth.mixIn(hum, Synth.normalize(grit, 1.0f), 0.0, 0.12);

        // This generator has no saturation stage: the mix goes straight to reverb and the final
        // fade.
        float[] sound = Synth.reverb(hum, 1.2, 1.2, 0.2, 0.3);
        return Synth.fadeInOut(sound, 1.0, 4.0);
    }

    /** Renders a 7 s sound: a dense opening hit, a long resonant tail and scattered short resonant hits. */
    static float[] generateRain(Random random) {
        double duration = 7.0;
        double releaseLength = 1.6;

        // The dense opening is assembled in its own 1.6 s buffer and saturated hard (3.0) before
        // it joins the 7 s sound. The later layers are therefore shaped separately from it.
        float[] whiteHot = Synth.silence(releaseLength);
        Synth.mixIn(whiteHot, Synth.normalize(Synth.windNoise(random, 0.004, 45.0), 1.0f), 0.0, 1.4);

        float[] crack = Synth.modulatedNoise(random, 0.35, t -> Math.exp(-t * 30.0));
        crack = Synth.bandPass(crack, 2200.0, 0.7);
        Synth.mixIn(whiteHot, Synth.normalize(crack, 1.0f), 0.0, 0.6);

        float[] surge = Synth.windNoise(random, 0.002, 90.0);
        Synth.mixIn(whiteHot, Synth.normalize(surge, 1.0f), 0.03, 0.8);
        float[] shudder = Resonance.resonate(random, 1.1, 110.0, 4.0);
        Synth.mixIn(whiteHot, Synth.normalize(shudder, 1.0f), 0.005, 1.1);
        float[] ticks = Synth.modulatedNoise(random, 1.2, t -> Synth.attackDecay(t, 0.001, 6.0));
        // The first filter argument here is 0, where the drift and surf layers use 2. The cutoff
        // starts at 9220 and falls toward 220, and is near 1260 by t = 0.25.
        ticks = Synth.stateVariableFilter(ticks, 0, t -> 220.0 + 9000.0 * Math.exp(-t * 9.0), 0.7);
        Synth.mixIn(whiteHot, Synth.normalize(ticks, 1.0f), 0.0, 1.0);
        float[] cooling = Resonance.resonate(random, 1.5, 50.0, 300.0, 0.004, 2.6, 2.0);
        Synth.mixIn(whiteHot, Synth.normalize(cooling, 1.0f), 0.006, 1.2);
        float[] glow = Resonance.resonate(random, 1.4);
        Synth.mixIn(whiteHot, Synth.normalize(glow, 1.0f), 0.004, 0.8);
        Synth.saturate(Synth.normalize(whiteHot, 1.0f), 3.0);

        float[] sound = Synth.silence(duration);
        Synth.mixIn(sound, whiteHot, 0.0, 1.0);

        double pluckDecay = 9.0;
        double pluckCutoff = 4000.0;
        double pluckReso = 1.3;
        float[] pluck = Resonance.resonate(random, duration, t -> Synth.smoothstep(t / 0.05) * Math.exp(-t * 1.1),
                pluckCutoff, 300.0, pluckReso, pluckDecay);
        Synth.mixIn(sound, Synth.normalize(pluck, 1.0f), 0.02, 0.75);
        // Saturation here covers only the opening and the pluck layer. The resonant bodies, tune,
        // drops and jingles added after it are not driven.
        Synth.saturate(Synth.normalize(sound, 1.0f), 1.4);

        Synth.mixIn(sound, Resonance.resonate(1.3, 40.0, 0.8, 3.6, 2.4), 0.01, 0.7);
        Synth.mixIn(sound, Resonance.resonate(0.6, 58.0, 0.5, 7.0, 2.0), 0.004, 0.35);

        float[] tune = Resonance.resonate(random, duration, 110, 0.4, 5.2, 3, 1.1, 0.5, 6.0, 0.85);
        Synth.mixIn(sound, Synth.normalize(tune, 1.0f), 0.0, 0.42);

        // Each pass draws from random twice: once for the first resonate argument, in [5, 9), and
        // once for a start time in [0.7, 4.2). Changing the count shifts every later draw from the
        // shared Random.
        for (int i = 0; i < 10; i++) {
            float[] drop = Resonance.resonate(random, 5.0 + 4.0 * random.nextDouble(), 0.7);
            Synth.mixIn(sound, Synth.normalize(drop, 1.0f), 0.7 + 3.5 * random.nextDouble(), 0.18);
        }
        float[] jingle = Resonance.resonate(random, duration, 120.0, 0.25, 0.7, 1.8);
        Synth.mixIn(sound, Synth.normalize(jingle, 1.0f), 0.05, 0.6);
        float[] jingle2 = Resonance.resonate(random, duration, 10, 0.6, 5.0, 240.0);
        Synth.mixIn(sound, Synth.normalize(jingle2, 1.0f), 0.0, 0.35);
        float[] final_drops = Resonance.burst(random, duration,
                t -> Synth.smoothstep((t - 0.3) / 0.8) * Math.exp(-Math.max(0, t - 1.1) * 0.6));
        Synth.mixIn(sound, Synth.normalize(final_drops, 1.0f), 0.0, 0.06);

        // resonant is taken from the mix as it stands here, before the fade and reverb, and the
        // result built from it is added back at offset 0.
        float[] resonant = Synth.truncate(sound, 0.9);
        // The three arrays are read in parallel, four entries each.
        Synth.mixIn(sound, Resonance.resonate(random, resonant, new double[]{0.45, 1.05, 1.8, 2.7},
                new double[]{0.32, 0.22, 0.14, 0.08}, new double[]{1400.0, 800.0, 500, 350.0}), 0.0, 1.0);

        Synth.fadeOut(sound, 1.4);
        sound = Synth.reverb(sound, 2.0, 3.0, 0.2, 1.2);
        return Synth.fadeInOut(sound, 0.0, 400.0);
    }

    /** Renders a 1.3 s filtered noise swoosh. */
    static float[] generateStream(Random random) {
        double duration = 1.3;
        // Rises over about 0.08 s while exp(-2.4 t) pulls it down. hiss, wash and foam all use
        // this curve, so they swell and decay together.
        Synth.Curve envelope = t -> Synth.smoothstep(t / 0.08) * Math.exp(-t * 2.4);
        float[] sound = Synth.silence(duration);
        float[] hiss = Synth.modulatedNoise(random, duration, envelope);
        // The cutoff falls from 3550 at t = 0 to about 705 at t = 1.0, since exp(-2.2) is about
        // 0.11.
        hiss = Synth.stateVariableFilter(hiss, 0, t -> 350.0 + 3200.0 * Math.exp(-t * 2.2), 0.8);
        Synth.mixIn(sound, Synth.normalize(hiss, 1.0f), 0.0, 0.8);

        float[] wash = Resonance.resonate(Synth.modulatedNoise(random, duration, envelope), 100.0);
        Synth.mixIn(sound, Synth.normalize(wash, 1.0f), 0.0, 0.35);

        // Same shape at half the depth, high-passed so it adds only upper hiss.
        float[] foam = Synth.modulatedNoise(random, duration, t -> 0.5 * envelope.at(t));
        foam = Synth.highPass(foam, 1400.0, 1.5);
        Synth.mixIn(sound, Synth.normalize(foam, 1.0f), 0.0, 0.2);

        Synth.fadeOut(sound, 0.4);
        return Synth.fadeInOut(Synth.reverb(sound, 1.4, 1.2, 0.2, 0.4), 5.0, 80.0);
    }

    /** Renders a 0.5 s click-and-ring hit. */
    static float[] generateBreeze(Random random) {
        float[] sound = Synth.silence(0.5);

        float[] air = Synth.windNoise(random, 0.0008, 300.0);
        Synth.mixIn(sound, Synth.normalize(air, 1.0f), 0.0, 0.8);

        float[] click = Resonance.resonate(random, 0.2, t -> Synth.attackDecay(t, 0.001, 22.0), 4.0, 90);
        Synth.mixIn(sound, Synth.normalize(click, 1.0f), 0.0, 0.9);

        float[] ring = Resonance.resonate(random, 0.25, 90.0, 380.0, 0.002, 18.0, 4.0);
        Synth.mixIn(sound, Synth.normalize(ring, 1.0f), 0.002, 0.8);

        float[] pebbles = Synth.modulatedNoise(random, 0.05, t -> Synth.attackDecay(t, 0.0005, 90.0));
        pebbles = Synth.bandPass(pebbles, 3000.0, 0.7);
        Synth.mixIn(sound, Synth.normalize(pebbles, 1.0f), 0.0, 0.35);

        // The final resonant body is added after this saturation, so only the air, click, ring and
        // pebbles are driven.
        Synth.saturate(Synth.normalize(sound, 1.0f), 2.2);
        Synth.mixIn(sound, Resonance.resonate(0.22, 56.0, 0.35, 16.0, 1.8), 0.004, 0.55);
        float[] renderedBreeze = Synth.reverb(sound, 0.6, 0.4, 0.08, 0.1);
        return Synth.fadeInOut(renderedBreeze, 0.0, 30.0);
    }

    /** Renders a 1 s formant-shaped bell ring over soft noise. */
    static float[] generateDrone(Random random) {
        double duration = 1.0;
        float[] sound = Synth.silence(duration);

        float[] hum = Synth.bell(random, 0.001, 9000.0, 0.4);
        // Five formant frequencies, each with a matching entry in the two arrays below it. The
        // arrays are read in parallel.
        hum = Synth.addResonance(hum, duration, new double[]{780, 1330, 2010, 2890, 4100},
                new double[]{0.8, 0.6, 0.45, 0.3, 0.2},
                new double[]{1.0, 0.75, 0.6, 0.4, 0.25});
        Synth.mixIn(sound, Synth.normalize(hum, 1.0f), 0.0, 0.8);

        float[] hush = Synth.windNoise(random, 0.0008, 250.0);
        Synth.mixIn(sound, Synth.normalize(hush, 1.0f), 0.0, 0.6);
        Synth.mixIn(sound, Resonance.resonate(0.3, 62.0, 0.3, 12.0, 1.6), 0.003, 0.5);

        // The 1.4 saturation covers the bell, the hush and the resonant body, since all three are
        // mixed in before it.
        Synth.saturate(Synth.normalize(sound, 1.0f), 1.4);
        float[] renderedDrone = Synth.reverb(sound, 1.0, 0.9, 0.14, 0.3);
        return Synth.fadeInOut(renderedDrone, 0.0, 60.0);
    }

    /** Renders a 3.2 s rumbling noise swell built from several filtered layers. */
    static float[] generateSurf(Random random) {
        double length = 3.2;
        // Both branches give 0.8 at t = 2 when smoothstep of 1 is 1. After t = 2 the fall term is
        // 1 - (t - 2) / 1.1, which reaches 0 at 3.1, so the last 0.1 s is silent. For example, t =
        // 2.55 gives 0.8 * 0.5^1.6, about 0.26.
        Synth.Curve envelope = t -> {
            double rise = Synth.smoothstep(t / 0.35);
            if (t < 2.0) {
                return rise * (1.0 - 0.2 * Synth.smoothstep((t - 0.6) / 1.4));
            }
            double fall = Math.max(0.0, 1.0 - (t - 2.0) / 1.1);
            return rise * (0.8 * Math.pow(fall, 1.6));
        };

        float[] grind = Synth.pluckedNoise(random, length, t -> 34.0, 0.3, 0.25);
        // The first filter gets a copy so the second filter, at 520, works on the untouched grind.
        float[] sound = Synth.stateVariableFilter(grind.clone(), 2, t -> 240.0, 2.5);
        Synth.mixIn(sound, Synth.stateVariableFilter(grind, 2, t -> 520.0, 3.5), 0.0, 0.7);
        Synth.applyEnvelope(sound, envelope);

        float[] swirl = Synth.brownNoise(random, length, 4.0);
        // swirl[i] moves the churn level by at most 15%, so the index i must stay within the
        // brown-noise buffer of the same length.
        float[] churn = Synth.render(length, (t, i) ->
                Synth.randomSample(random) * envelope.at(t) * (0.85 + 0.15 * swirl[i]));
        churn = Synth.resonantFilter(churn, 2, t -> 640.0, t -> 7.0);
        float[] foam = Synth.render(length, (t, i) -> Synth.randomSample(random) * envelope.at(t));
        foam = Synth.resonantFilter(foam, 2, t -> 1280.0, t -> 9.0);

        float[] sound1 = Synth.silence(length);
        Synth.mixIn(sound1, Synth.normalize(sound, 1.0f), 0.0, 0.7);
        Synth.mixIn(sound1, Synth.normalize(churn, 1.0f), 0.0, 0.9);
        Synth.mixIn(sound1, Synth.normalize(foam, 1.0f), 0.0, 0.35);
        Synth.mixIn(sound1, Synth.normalize(Resonance.resonate(Synth.modulatedNoise(random, length, envelope), 80.0), 1.0f), 0.0, 0.25);

        float[] rattle = Synth.modulatedNoise(random, length, t -> 0.4 * envelope.at(t));
        Synth.mixIn(sound1, Synth.normalize(Synth.stateVariableFilter(rattle, 2, t -> 2500.0, 0.8), 1.0f), 0.0, 0.15);

        Synth.saturate(Synth.normalize(sound1, 1.0f), 1.5);
        float[] renderedSurf = Synth.reverb(sound1, 1.8, 2.4, 0.26, 0.9);
        return Synth.fadeInOut(renderedSurf, 20.0, 200.0);
    }

    /** Renders a 1.8 s noise burst that peaks at 0.45 s. */
    static float[] generateForest(Random random) {
        double duration = 1.8;
        double peakAt = 0.45;
        // Rises as (t / 0.45)^1.5 to 1 at the peak, then decays. For example, t = 0.225 gives
        // about 0.35, and by t = 1.8 the level is exp(-3.51), about 0.03.
        Synth.Curve envelope = t -> t < peakAt ? Math.pow(t / peakAt, 1.5) : Math.exp(-(t - peakAt) * 2.6);

        float[] sound = Synth.silence(duration);
        Synth.mixIn(sound, Synth.normalize(Resonance.resonate(random, duration, envelope, 3200.0, 280.0, 1.0, 12.0), 1.0f), 0.0, 1.0);

        float[] breeze = Synth.modulatedNoise(random, duration, envelope);
        breeze = Synth.stateVariableFilter(breeze, 0, t -> 400.0 + 2600.0 * envelope.at(t), 0.7);
        Synth.mixIn(sound, Synth.normalize(breeze, 1.0f), 0.0, 0.7);
        Synth.mixIn(sound, Synth.normalize(Resonance.resonate(Synth.modulatedNoise(random, duration, envelope), 90.0), 1.0f), 0.0, 0.6);

        float[] rustle = Synth.crackle(random, duration, t -> 300.0 * envelope.at(t), 0.003);
        rustle = Synth.bandPass(rustle, 1800.0, 0.7);
        Synth.mixIn(sound, Synth.normalize(rustle, 1.0f), 0.0, 0.3);

        float[] raspy = Resonance.resonate(0.35, 55.0, 0.3, 8.0, 1.5);
        // raspy is mixed unnormalized, so its own level times 0.3 sets its loudness. It starts
        // 0.05 s before the peak at 0.4.
        Synth.mixIn(sound, raspy, peakAt - 0.05, 0.3);

        Synth.saturate(Synth.normalize(sound, 1.0f), 1.7);
        Synth.fadeOut(sound, 0.4);
        float[] renderedForest = Synth.reverb(sound, 1.3, 1.3, 0.16, 0.35);
        return Synth.fadeInOut(renderedForest, 5.0, 100.0);
    }

    /** Renders a 1.1 s noise burst with a low resonant body. */
    static float[] generateCrowd(Random random) {
        double duration = 1.1;
        // Peaks at 0.12 s, then decays as exp(-5 (t - 0.12)); at t = 0.26 it is about 0.5.
        Synth.Curve envelope = t -> Synth.smoothstep(t / 0.12) * Math.exp(-Math.max(0, t - 0.12) * 5.0);

        float[] sound = Synth.silence(duration);
        Synth.mixIn(sound, Synth.normalize(Resonance.resonate(random, 0.5, 90.0, 7.0), 1.0f), 0.08, 1.0);

        float[] lowend = Synth.modulatedNoise(random, duration, envelope);
        // The cutoff follows the envelope: 300 at silence and 1700 at the peak.
        lowend = Synth.stateVariableFilter(lowend, 0, t -> 300.0 + 1400.0 * envelope.at(t), 0.7);
        Synth.mixIn(sound, Synth.normalize(lowend, 1.0f), 0.0, 0.9);

        float[] voice = Resonance.resonate(Synth.modulatedNoise(random, duration, envelope), 70.0);
        Synth.mixIn(sound, Synth.normalize(voice, 1.0f), 0.0, 0.7);

        float[] sibilants = Synth.modulatedNoise(random, duration, t -> 0.6 * envelope.at(t));
        Synth.mixIn(sound, Synth.normalize(Synth.highPass(sibilants, 900.0, 1.2), 1.0f), 0.0, 0.25);

        Synth.saturate(Synth.normalize(sound, 1.0f), 1.6);
        // The resonant body is added at 0.1 s, after saturation, so it is not driven with the
        // noise layers.
        Synth.mixIn(sound, Resonance.resonate(0.3, 44.0, 0.3, 9.0, 1.4), 0.1, 0.4);
        float[] renderedCrowd = Synth.reverb(sound, 1.2, 1.1, 0.14, 0.3);
        return Synth.fadeInOut(renderedCrowd, 10.0, 90.0);
    }
}
