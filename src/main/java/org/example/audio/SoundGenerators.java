/*
 * Builds sound effects as float sample arrays by layering noise, tones, sweeps and thumps, with
 * each recipe taking the caller's Random. A recipe allocates a silent buffer with Synth.silence.
 * It then adds layers with Synth.mixIn at a start offset and a gain, mostly after passing each
 * layer through Synth.normalize with a peak of 1, and finishes with calls such as Synth.saturate,
 * Synth.reverb and Synth.fadeInOut. The private generateLowHum builds a reusable hit that
 * generateInsectBuzz, generateMetalClang and generateRainStorm mix in. One Random is handed in
 * turn to each layer that takes it, so adding, removing or reordering layers can shift the values
 * later layers draw.
 */
package org.example.audio;

import java.util.Random;

/**
 * Procedural sound effect recipes, each built by layering synthesized sources and
 * finishing with reverb and a fade in/out.
 */
final class SoundGenerators {
    /**
     * Private and empty so the class is never instantiated; each recipe is a static method called
     * with the caller's Random.
     */
    private SoundGenerators() {
    }

    /**
     * Single-layer recipe: one rumble built with argument 1.6 goes through reverb, then through
     * fadeInOut with arguments 0 and 250.
     */
    static float[] generateDeepRumble(Random random) {
        return Synth.fadeInOut(
                Synth.reverb(Resonance.rumble(random, 1.6d), 1.7d, 2.4d, 0.15d, 0.9d),
                0d,
                250d
        );
    }

    /**
     * Shared low hit layer; {@code thumpHz} tunes the closing thump and {@code burstRate}
     * the density of the noise burst.
     */
    private static float[] generateLowHum(Random random, double duration, double thumpHz, double burstRate) {
        // The buffer is 0.2 longer than duration so that layers starting after zero and the
        // closing thump have room; for duration 0.8 it is 1.0 long.
        float[] base = Synth.silence(duration + 0.2);

        float[] ground = Synth.windNoise(random, 0.003, 100);
        ground = Synth.lowPass(ground, 3500, 0.7);
        Synth.normalize(ground, 1f);
        Synth.mixIn(base, ground, 0d, 0.8);

        // Layer lengths and rate arguments scale with duration: blanket lasts 0.6 of it with rate
        // 8/duration, so duration 0.8 gives 0.48 and 10, while 1.5 gives 0.9 and about 5.3.
        // Duration must be positive, since zero makes these rates Infinity in double arithmetic.
        float[] blanket = Resonance.decayingTone(random, duration * 0.6, 120, 8d / duration);
        Synth.normalize(blanket, 1f);
        Synth.mixIn(base, blanket, 0.002, 1.0);

        // burstRate goes straight into the burst's rate argument; callers in this class pass
        // values from 5 to 9, and thumpHz values from 36 to 44.
        float[] burst = Resonance.burst(
                random,
                0.35,
                x -> Synth.attackDecay(x, 0.002d, 10d),
                burstRate,
                140
        );
        Synth.normalize(burst, 1f);
        Synth.mixIn(base, burst, 0d, 0.7);

        // The growl spans 0.8 of duration with rate 5/duration; at duration 0.8 that is 0.64 and
        // 6.25.
        float[] growl = Resonance.modalBody(random, duration * 0.8, 60, 240, 0.003, 5d / duration, 2.5);
        Synth.normalize(growl, 1f);
        Synth.mixIn(base, growl, 0.003, 0.9);

        // The 2.4 saturate call runs before the thump is mixed in, so the thump goes only through
        // the final, milder 1.2 call.
        Synth.saturate(Synth.normalize(base, 1f), 2.4);

        // Thump length grows with duration but is capped at 0.9: duration 0.8 gives 0.35 + 0.28 =
        // 0.63, 1.5 gives 0.875, and anything from about 1.571 up gives 0.9. Its rate
        // 9/sqrt(duration) falls more slowly than the 1/duration rates above, about 10.06 at 0.8
        // and 7.35 at 1.5.
        float[] thump = Resonance.lowThump(Math.min(0.9, 0.35 + 0.35 * duration), thumpHz, 0.5, 9d / Math.sqrt(duration), 2.2);

        Synth.mixIn(base, thump, 0.008, 0.6);
        return Synth.saturate(Synth.normalize(base, 1f), 1.2);
    }

    /**
     * Same chain as generateDeepRumble, with a 0.6 rumble, smaller reverb arguments and a fade-out
     * argument of 120.
     */
    static float[] generateShortThud(Random random) {
        return Synth.fadeInOut(
                Synth.reverb(Resonance.rumble(random, 0.6d), 1.1d, 1.2d, 0.12d, 0.4d),
                0d,
                120d
        );
    }

    static float[] generateDistantThunder(Random random) {
        float[] core = Resonance.rumble(random, 1.2d);
        Synth.lowPass(core, 1400d, 0.7d);

        // Output length comes from the rumble's sample count at 44100 per second plus 1.5; a core
        // of 88200 samples gives 2.0 + 1.5 = 3.5. The drone and pulses below are sized from this
        // duration.
        double duration = core.length / 44100.0 + 1.5;
        float[] result = Synth.silence(duration);

        Synth.normalize(core, 1f);
        Synth.mixIn(result, core, 0d, 1.0);

        float[] tremble = Resonance.drone(random, duration, 120d, 0.25d, 1.2d, 1.6d);
        Synth.normalize(tremble, 1f);
        Synth.mixIn(result, tremble, 0.05d, 0.6d);

        float[] screech = Resonance.pulses(random, duration, 7, 0.3d, 3d, 480d);
        Synth.normalize(screech, 1f);
        Synth.mixIn(result, screech, 0d, 0.3d);

        // The chimes are seeded from Synth.truncate of the already normalized core with 0.8, and
        // the three arrays each hold three values listed in matching order.
        Synth.mixIn(
                result,
                Resonance.bellChimes(random, Synth.truncate(core, 0.8d), new double[]{0.6d, 1.3d, 2.1d}, new double[]{0.35d, 0.22d, 0.12d}, new double[]{700d, 500d, 380d}),
                0d,
                1.0d
        );

        // fadeOut is called on the dry mix before reverb; only the final fadeInOut, with 2.0 and
        // 300, sees the reverberated result.
        Synth.fadeOut(result, 1.2d);
        result = Synth.reverb(result, 2.0d, 3.0d, 0.25d, 1.0d);
        return Synth.fadeInOut(result, 2.0d, 300d);
    }

    /**
     * Short 0.18 buffer; this recipe ends with a lowPass at 9000 and no reverb before the fade.
     */
    static float[] generateSplash(Random random) {
        float[] result = Synth.silence(0.18);
        Synth.mixIn(result, Resonance.sweep(random, 1.2d, 0.7d), 0.0d, 1.0d);

        float[] droplet = Resonance.burst(random, 0.025d, x -> Synth.attackDecay(x, 0.0004d, 90d), 1.0d, 15);
        Synth.normalize(droplet, 1f);
        Synth.mixIn(result, droplet, 0.001d, 0.35d);

        // Sparkles are written directly into result, starting at 0 with count argument 10 and the
        // 1500 to 7000 pair, instead of being built separately and mixed in.
        Resonance.scatterSparkles(random, result, 0.0d, 0.05d, 10, 1500d, 7000d, 0.3d);

        float[] rebound = Resonance.sweep(random, 0.6d, 0.4d);
        // A second, smaller sweep is placed 0.041 after the first at gain 0.22, and like the first
        // it is not normalized.
        Synth.mixIn(result, rebound, 0.041d, 0.22d);

        float[] sizzle = Resonance.modalBody(random, 0.05d, 140d, 600d, 0.0005d, 90d, 3d);
        Synth.normalize(sizzle, 1f);
        Synth.mixIn(result, sizzle, 0.0008d, 0.4d);

        result = Synth.lowPass(result, 9000d, 0.7d);
        return Synth.fadeInOut(result, 0.3d, 15d);
    }

    /**
     * Bird call built in two stages: a 0.45 blob of hiss, sweep, chirp, tone and thump, then four
     * decaying sweeps at random times inside a 1.0 buffer with a faint trill.
     */
    static float[] generateBirdChorus(Random random) {
        double duration = 1.0;
        float[] blob = Synth.silence(0.45);
        Synth.mixIn(blob, Resonance.hiss(random, 0.6d), 0.0d, 0.55d);
        Synth.mixIn(blob, Resonance.sweep(random, 6.0d, 0.7d), 0.0d, 1.0d);

        float[] chirp = Resonance.burst(random, 0.14d, x -> Synth.attackDecay(x, 0.0008d, 26d), 4.0d, 50);
        Synth.normalize(chirp, 1f);
        Synth.mixIn(blob, chirp, 0.001d, 0.6d);

        float[] tone = Resonance.decayingTone(random, 0.25d, 170d, 18d);
        Synth.normalize(tone, 1f);
        Synth.mixIn(blob, tone, 0.002d, 0.6d);

        Synth.saturate(Synth.normalize(blob, 1f), 1.8d);

        float[] squeak = Resonance.lowThump(0.3d, 64d, 0.3d, 14d, 1.8d);
        Synth.mixIn(blob, squeak, 0.004d, 0.55d);

        float[] bird = Synth.silence(duration);
        // The blob is normalized again here because the squeak was mixed in after its saturate
        // call.
        Synth.mixIn(bird, Synth.normalize(blob, 1f), 0.0d, 1.0d);

        // The first burst starts between 0.12 and 0.18.
        double cursor = 0.12d + 0.06d * random.nextDouble();
        int burstCount = 4;
        for (int i = 0; i < burstCount; i++) {
            // Each burst is 0.62 times as loud as the previous one, so amps are 0.4, 0.248, about
            // 0.154 and about 0.095. The sweep argument drops by 0.7 per burst, from 4.2 down to
            // 2.1.
            double amp = 0.4d * Math.pow(0.62d, i);
            Synth.mixIn(bird, Resonance.sweep(random, 4.2d - 0.7d * i, 0.5d), cursor, amp);

            // On average half the bursts get an upper sweep 0.006 to 0.026 after the cursor at
            // half amplitude. This branch draws extra values only when taken, so later positions
            // depend on how many times it ran.
            if (random.nextDouble() < 0.5) {
                float[] upper = Resonance.sweep(random, 1.0d + random.nextDouble(), 0.6d);
                Synth.mixIn(bird, upper, cursor + 0.006d + 0.02d * random.nextDouble(), amp * 0.5d);
            }

            Resonance.scatterSparkles(random, bird, cursor, 0.06d, 8, 1300d, 6500d, amp * 0.35d);

            // Gaps of 0.06 to 0.20 keep all four starts inside the 1.0 buffer: the last start
            // falls between 0.30 (0.12 + 3 × 0.06) and 0.78 (0.18 + 3 × 0.20).
            cursor += 0.06d + 0.14d * random.nextDouble();
        }

        // The trill curve is 700·e^(-4x), about 94.7 at x = 0.5, multiplied by a smoothstep over
        // the first 0.04.
        float[] trill = Resonance.filteredSweep(
                random,
                duration,
                x -> 700d * Math.exp(-x * 4d) * Synth.smoothstep(x / 0.04d),
                1200d,
                6000d
        );
        Synth.mixIn(bird, trill, 0.0d, 0.08d);
        Synth.fadeOut(bird, 0.25d);

        bird = Synth.reverb(bird, 0.6d, 0.45d, 0.06d, 0.12d);
        return Synth.fadeInOut(bird, 0.0d, 60d);
    }

    /**
     * Fire crackle in 0.8: one strong crack, a low thump, lowpassed wind, a snap and four smaller
     * cracks, then saturate, reverb and fade.
     */
    static float[] generateFireCrackle(Random random) {
        float[] blaze = Synth.silence(0.8);

        float[] pop = Resonance.crack(random, 1.2d, 0.9d);
        Synth.normalize(pop, 1f);
        Synth.mixIn(blaze, pop, 0.0d, 1.0d);

        float[] roar = Resonance.lowThump(0.25d, 85d, 0.3d, 16d, 1.6d);
        Synth.mixIn(blaze, roar, 0.002d, 0.45d);

        float[] rustle = Synth.windNoise(random, 0.0008d, 300d);
        rustle = Synth.lowPass(rustle, 6000d, 0.7d);
        Synth.normalize(rustle, 1f);
        Synth.mixIn(blaze, rustle, 0.02d, 0.4d);

        float[] flash = Resonance.snap(random, 0.35d, 900d, 9d);
        Synth.normalize(flash, 1f);
        Synth.mixIn(blaze, flash, 0.015d, 0.4d);

        // Four quieter cracks with intensity argument 0.35 to 0.55 land at random starts between
        // 0.12 and 0.47, all at gain 0.18; each pass takes two draws here besides any made inside
        // crack.
        for (int i = 0; i < 4; i++) {
            float[] hiss = Resonance.crack(random, 0.35d + 0.2d * random.nextDouble(), 0.5d);
            Synth.normalize(hiss, 1f);
            Synth.mixIn(blaze, hiss, 0.12d + 0.35d * random.nextDouble(), 0.18d);
        }

        Synth.saturate(Synth.normalize(blaze, 1f), 1.7d);
        return Synth.fadeInOut(Synth.reverb(blaze, 0.7d, 0.5d, 0.1d, 0.12d), 0d, 50d);
    }

    /**
     * Drip in 0.55: thump, decaying tone, a short high-passed ring and high-passed stepped ticks,
     * then saturate at 2.2, reverb and fade.
     */
    static float[] generateDripping(Random random) {
        float[] drips = Synth.silence(0.55);

        float[] splat = Resonance.lowThump(0.3d, 62d, 0.35d, 20d, 1.8d);
        Synth.mixIn(drips, splat, 0.004d, 0.8d);

        float[] bloop = Resonance.decayingTone(random, 0.3d, 260d, 20d);
        Synth.normalize(bloop, 1f);
        Synth.mixIn(drips, bloop, 0d, 1.0d);

        // ring is reassigned after highPass and after fadeOut, so normalize and mixIn receive the
        // processed array.
        float[] ring = Synth.modulatedNoise(random, 0.05d, x -> Synth.attackDecay(x, 0.001d, 70d));
        ring = Synth.highPass(ring, 750d, 0.9d);
        ring = Synth.fadeOut(ring, 0.02d);
        Synth.normalize(ring, 1f);
        Synth.mixIn(drips, ring, 0d, 0.45d);

        // The tick is stepped noise with argument 60 and a 0.003/22 attackDecay envelope,
        // high-passed at 1500 and mixed in 0.006 after the start.
        float[] tick = Synth.steppedNoise(random, 0.18d, x -> Synth.attackDecay(x, 0.003d, 22d), 60);
        tick = Synth.highPass(tick, 1500d, 0.7d);
        Synth.normalize(tick, 1f);
        Synth.mixIn(drips, tick, 0.006d, 0.35d);

        Synth.saturate(Synth.normalize(drips, 1f), 2.2d);
        return Synth.fadeInOut(Synth.reverb(drips, 0.7d, 0.45d, 0.08d, 0.1d), 0d, 40d);
    }

    /**
     * Owl hoot in a 1.1 buffer: wind bed, a 0.2 harmonic stack, rolls, thump, shaped breaths,
     * crackle shimmer and a full-length harmonic stack at low gain.
     */
    static float[] generateOwlCall(Random random) {
        double duration = 1.1;
        float[] hoot = Synth.silence(duration);

        float[] wind = Synth.windNoise(random, 0.0008d, 350d);
        Synth.normalize(wind, 1f);
        Synth.mixIn(hoot, wind, 0d, 0.8d);

        float[] coos = Resonance.harmonicStack(random, 0.2d, 22, 0d, 0.05d, 1, 1d, 0.5d, 2d, 1d);
        Synth.normalize(coos, 1f);
        Synth.mixIn(hoot, coos, 0d, 0.9d);

        float[] rolls = Resonance.burst(random, 0.15d, x -> Synth.attackDecay(x, 0.001d, 25d), 2.5d, 50);
        Synth.normalize(rolls, 1f);
        Synth.mixIn(hoot, rolls, 0d, 0.6d);

        float[] hoots = Resonance.lowThump(0.25d, 78d, 0.35d, 22d, 1.8d);
        Synth.mixIn(hoot, hoots, 0.003d, 0.4d);

        float[] breaths = Resonance.shapedNoise(
                random,
                0.6d,
                x -> Synth.attackDecay(x, 0.01d, 7d),
                3500d,
                600d,
                5d,
                20d
        );
        Synth.normalize(breaths, 1f);
        Synth.mixIn(hoot, breaths, 0.01d, 0.35d);

        // The crackle curve 400·e^(-5x) starts at 400 and falls to about 1.6 by x = 1.1.
        float[] shimmer = Synth.crackle(random, duration, x -> 400d * Math.exp(-x * 5d), 0.0015d);
        shimmer = Synth.bandPass(shimmer, 2000d, 0.7d);
        Synth.normalize(shimmer, 1f);
        Synth.mixIn(hoot, shimmer, 0.02d, 0.2d);

        float[] depth = Resonance.harmonicStack(random, duration, 10, 0.2d, 0.8d, 2, 1d, 0.8d, 2.8d, 0.7d);
        Synth.normalize(depth, 1f);
        Synth.mixIn(hoot, depth, 0d, 0.3d);

        Synth.saturate(Synth.normalize(hoot, 1f), 1.9d);
        return Synth.fadeInOut(Synth.reverb(hoot, 0.8d, 0.6d, 0.1d, 0.15d), 0d, 60d);
    }

    /**
     * Bell toll in which one shared curve, trembleEnvelope, drives the clatter, burst, glow and
     * sparkle layers so that their levels follow the same shape.
     */
    static float[] generateBellChime(Random random) {
        double duration = 2.4d;
        // Sums three NoiseSource.window calls on successive ranges 0.1–0.75, 0.8–1.55 and 1.6–2.35
        // with weights 0.35, 0.6 and 1, so the later ranges weigh more.
        Synth.Curve trembleEnvelope = x -> 0.35d * NoiseSource.window(x, 0.1d, 0.75d)
                + 0.6d * NoiseSource.window(x, 0.8d, 1.55d)
                + NoiseSource.window(x, 1.6d, 2.35d);

        // The buffer is 0.3 longer than the 2.4 duration, leaving room after the latest layer
        // start of 2.2.
        float[] toll = Synth.silence(duration + 0.3);

        // clattering gets rate argument 26 and eight frequencies in ascending order from 72 to
        // 1150.
        float[] tone = Resonance.clattering(
                random,
                duration,
                26d,
                trembleEnvelope,
                new double[]{72d, 121d, 187d, 263d, 391d, 560d, 820d, 1150d}
        );
        Synth.normalize(tone, 1f);
        Synth.mixIn(toll, tone, 0d, 1.0d);

        float[] shimmer = Resonance.burst(random, duration, x -> 0.5d * trembleEnvelope.at(x), 5d, 150);
        Synth.normalize(shimmer, 1f);
        Synth.mixIn(toll, shimmer, 0d, 0.35d);

        // The glow level is 0.3 plus 0.7 of the tremble value, multiplied by 1 minus a smoothstep
        // of (x - 1.9)/0.45.
        float[] glow = Synth.modulatedNoise(
                random,
                duration,
                x -> (0.3d + 0.7d * trembleEnvelope.at(x)) * (1d - Synth.smoothstep((x - 1.9d) / 0.45d))
        );
        float[] swell = Resonance.resonate(glow, 90d);
        Synth.normalize(swell, 1f);
        Synth.mixIn(toll, swell, 0d, 0.5d);

        float[] halo = Resonance.harmonicStack(random, duration, 16, 0.3d, 2.3d, 1, 1d, 0.4d, 1.4d, 0.8d);
        Synth.normalize(halo, 1f);
        Synth.mixIn(toll, halo, 0d, 0.18d);

        float[] sparkle = Resonance.sparkle(random, duration, x -> 0.2d + 0.8d * trembleEnvelope.at(x));
        Synth.normalize(sparkle, 1f);
        Synth.mixIn(toll, sparkle, 0d, 0.04d);

        // All three onsets, 1.72, 1.98 and 2.2, fall in the third window range; each pass adds a
        // fresh lowpassed wind-noise layer and a crack at the same start.
        for (double onset : new double[]{1.72d, 1.98d, 2.2d}) {
            float[] mist = Synth.windNoise(random, 0.0008d, 400d);
            mist = Synth.lowPass(mist, 5000d, 0.7d);
            Synth.normalize(mist, 1f);
            Synth.mixIn(toll, mist, onset, 0.35d);

            float[] tap = Resonance.crack(random, 0.7d, 0.8d);
            Synth.normalize(tap, 1f);
            Synth.mixIn(toll, tap, onset, 0.3d);
        }

        Synth.saturate(Synth.normalize(toll, 1f), 2.0d);
        return Synth.fadeInOut(Synth.reverb(toll, 1.3d, 1.4d, 0.16d, 0.4d), 30d, 120d);
    }

    /**
     * Stream sound in which one flow curve drives every layer's level and the filter frequencies,
     * so all layers rise and fall together.
     */
    static float[] generateWaterStream(Random random) {
        double duration = 1.4d;
        double releaseAt = 0.45d;
        // flow rises as (x/0.45)² to exactly 1 at releaseAt and then decays as e^(-3.8(x - 0.45));
        // both branches equal 1 there, so there is no jump. For example, flow is 0.25 at x = 0.225
        // and about 0.027 at 1.4.
        Synth.Curve flow = x -> x < releaseAt
                ? Math.pow(x / releaseAt, 2d)
                : Math.exp(-(x - releaseAt) * 3.8d);

        float[] grain = Synth.brownNoise(random, duration, 18d);
        // The lambda reads grain[index], so render must produce indexes below grain's length; both
        // arrays come from the same 1.4 duration. The factor 0.65 + 0.35·grain varies the noise
        // level around 0.65.
        float[] gush = Synth.render(
                duration,
                (time, index) -> Synth.randomSample(random) * flow.at(time) * (0.65d + 0.35d * grain[index])
        );
        // The frequency argument follows 450 + 4200·flow: 450 at the start, 4650 at the 0.45 peak
        // and about 563 at 1.4.
        float[] wash = Synth.stateVariableFilter(gush, 0, x -> 450d + 4200d * flow.at(x), 0.7d);

        float[] stream = Synth.silence(duration);
        Synth.mixIn(stream, Synth.normalize(wash, 1f), 0d, 1.0d);

        float[] slosh = Resonance.resonate(Synth.modulatedNoise(random, duration, flow), 110d);
        Synth.normalize(slosh, 1f);
        Synth.mixIn(stream, slosh, 0d, 0.7d);

        // Crackle density is 1500·flow², so it peaks at 1500 and falls faster than flow; at x =
        // 0.225 it is 375.
        float[] ripple = Synth.crackle(random, duration, x -> 1500d * Math.pow(flow.at(x), 2d), 0.0015d);
        ripple = Synth.bandPass(ripple, 1400d, 0.7d);
        Synth.normalize(ripple, 1f);
        Synth.mixIn(stream, ripple, 0d, 0.3d);

        // churn's level is flow^2.5, and its filter frequency moves between 900 and 2100 as flow
        // goes from 0 to 1.
        float[] churn = Synth.modulatedNoise(random, duration, x -> Math.pow(flow.at(x), 2.5d));
        churn = Synth.stateVariableFilter(churn, 2, x -> 900d + 1200d * flow.at(x), 1.3d);
        Synth.normalize(churn, 1f);
        Synth.mixIn(stream, churn, 0d, 0.25d);

        Synth.fadeOut(stream, 0.4d);
        Synth.saturate(Synth.normalize(stream, 1f), 1.6d);
        return Synth.fadeInOut(Synth.reverb(stream, 1.2d, 1.2d, 0.16d, 0.3d), 5.0d, 100d);
    }

    /**
     * Sea wave in which swell shapes every layer; the swell fade and the body's frequency drop
     * both begin at foamAt 2.92, leaving 0.48 before the 3.4 end.
     */
    static float[] generateSeaWaves(Random random) {
        double duration = 3.4d;
        double foamAt = 2.92d;
        // swell rises over the first 0.35 through smoothstep. Past foamAt it is multiplied by 1 -
        // smoothstep((x - 2.92)/0.45), and Math.max clamps that factor at 0 so it never goes
        // negative.
        Synth.Curve swell = x -> Synth.smoothstep(x / 0.35d)
                * (x < foamAt ? 1d : Math.max(0d, 1d - Synth.smoothstep((x - foamAt) / 0.45d)));

        // swellGrain varies the crash level and gustGrain the spray level; they are separate draws
        // with arguments 7 and 2.5.
        float[] swellGrain = Synth.brownNoise(random, duration, 7d);
        float[] gustGrain = Synth.brownNoise(random, duration, 2.5d);

        float[] crash = Synth.render(
                duration,
                (time, index) -> Synth.randomSample(random) * swell.at(time) * (0.8d + 0.2d * swellGrain[index])
        );
        // Before foamAt the frequency argument stays at 1300; after it, the value is 1300 -
        // 900·smoothstep((x - 2.92)/0.4), which is 400 when that smoothstep reaches 1.
        float[] body = Synth.stateVariableFilter(crash, 0, x -> x < foamAt ? 1300d : 1300d - 900d * Synth.smoothstep((x - foamAt) / 0.4d), 0.8d);

        float[] gust = Synth.modulatedNoise(random, duration, swell);
        gust = Synth.stateVariableFilter(gust, 2, x -> 520d, 1.4d);

        float[] hiss = Resonance.resonate(Synth.modulatedNoise(random, duration, swell), 120d);
        // The curve turns x into a sample index at 44100 per second and clamps it to the last
        // element, so a call at or past the end, such as x = 3.4 giving 149940, reads the final
        // sample instead of throwing. Math.abs keeps the factor between 0.3 and 0.3 + 0.7·|g|.
        float[] spray = Resonance.burst(
                random,
                duration,
                x -> swell.at(x) * (0.3d + 0.7d * Math.abs(gustGrain[Math.min(gustGrain.length - 1, (int) (x * 44100d))])),
                4d,
                90
        );

        // All four layers are normalized inline and start at 0, with body mixed loudest at 0.8.
        float[] shore = Synth.silence(duration);
        Synth.mixIn(shore, Synth.normalize(body, 1f), 0d, 0.8d);
        Synth.mixIn(shore, Synth.normalize(gust, 1f), 0d, 0.35d);
        Synth.mixIn(shore, Synth.normalize(hiss, 1f), 0d, 0.6d);
        Synth.mixIn(shore, Synth.normalize(spray, 1f), 0d, 0.45d);

        float[] drops = Resonance.harmonicStack(random, duration, 22, 0.1d, 3.3d, 1, 1d, 0.6d, 1.8d, 0.7d);
        Synth.normalize(drops, 1f);
        Synth.mixIn(shore, drops, 0d, 0.2d);

        shore = Synth.saturate(Synth.normalize(shore, 1f), 1.6d);
        return Synth.fadeInOut(shore, 5.0d, 40d);
    }

    /**
     * Click in 0.2: a normalized sweep, a lowpassed noise puff, a small thump and a short reverb.
     */
    static float[] generateClick(Random random) {
        float[] bloop = Synth.silence(0.2);
        Synth.mixIn(bloop, Synth.normalize(Resonance.sweep(random, 2.2d, 0.8d), 1f), 0d, 0.9d);
        // The envelope sin²(πx/0.08) is 0 at x = 0 and at x = 0.08 and 1 at 0.04, which matches
        // the 0.08 noise length, so the puff starts and ends at zero level.
        Synth.mixIn(
                bloop,
                Synth.normalize(Synth.lowPass(Synth.modulatedNoise(random, 0.08d, x -> Math.pow(Math.sin(Math.PI * x / 0.08d), 2d)), 500d, 0.7d), 1f),
                0d,
                0.5d
        );

        float[] chirp = Resonance.lowThump(0.12d, 120d, 0.2d, 35d, 1.5d);
        Synth.mixIn(bloop, chirp, 0.002d, 0.4d);

        return Synth.fadeInOut(Synth.reverb(bloop, 0.5d, 0.2d, 0.06d, 0.04d), 0d, 15d);
    }

    /**
     * Tapping in 0.8: decaying tone, thump, filtered pluck, high-passed tap and a longer filtered
     * skitter, then fade, saturate, reverb and fade.
     */
    static float[] generateTapping(Random random) {
        double duration = 0.8d;
        float[] rattle = Synth.silence(duration);

        float[] ping = Resonance.decayingTone(random, 0.4d, 190d, 11d);
        Synth.normalize(ping, 1f);
        Synth.mixIn(rattle, ping, 0d, 1.0d);

        float[] echo = Resonance.lowThump(0.35d, 62d, 0.4d, 11d, 1.8d);
        Synth.mixIn(rattle, echo, 0.004d, 0.7d);

        float[] pluck = Synth.modulatedNoise(random, 0.3d, x -> Synth.attackDecay(x, 0.003d, 14d));
        // The frequency argument 400 + 2400·e^(-18x) is 2800 at the start and about 796 by 0.1;
        // fadeOut with 0.1 is applied to the filtered result, which is then reassigned.
        pluck = Synth.fadeOut(Synth.stateVariableFilter(pluck, 0, x -> 400d + 2400d * Math.exp(-x * 18d), 0.7d), 0.1d);
        Synth.normalize(pluck, 1f);
        Synth.mixIn(rattle, pluck, 0d, 0.7d);

        float[] tap = Synth.steppedNoise(random, 0.07d, x -> Synth.attackDecay(x, 0.002d, 40d), 60);
        tap = Synth.highPass(tap, 1100d, 0.8d);
        Synth.normalize(tap, 1f);
        Synth.mixIn(rattle, tap, 0d, 0.25d);

        // The skitter envelope ramps through smoothstep over the first 0.08, then decays as
        // e^(-5(x - 0.08)); Math.max keeps the exponent at zero before 0.08, and the level falls
        // to about 0.027 by 0.8.
        float[] skitter = Synth.modulatedNoise(
                random,
                duration,
                x -> Synth.smoothstep(x / 0.08d) * Math.exp(-Math.max(0d, x - 0.08d) * 5d)
        );
        // The frequency slides linearly from 800 to 400 over the first 0.5, after which Math.min
        // holds it at 400.
        skitter = Synth.stateVariableFilter(skitter, 2, x -> 800d - 400d * Math.min(1d, x / 0.5d), 0.9d);
        Synth.normalize(skitter, 1f);
        Synth.mixIn(rattle, skitter, 0.02d, 0.5d);

        Synth.fadeOut(rattle, 0.25d);
        Synth.saturate(Synth.normalize(rattle, 1f), 1.8d);
        return Synth.fadeInOut(Synth.reverb(rattle, 0.9d, 0.7d, 0.12d, 0.15d), 0d, 60d);
    }

    /**
     * The knock is built in a 0.9 buffer in the same order as generateLowHum (saturate at 2.4,
     * then the thump, then saturate at 1.2) and then copied into a 2.4 buffer with full-length
     * harmonic, sparkle and drone layers.
     */
    static float[] generateWoodKnock(Random random) {
        double duration = 2.4d;
        // duration 2.4 only sizes the later blend and its long layers; the knock itself gets 0.9.
        float[] knock = Synth.silence(0.9);

        float[] body = Synth.windNoise(random, 0.0015d, 150d);
        Synth.normalize(body, 1f);
        Synth.mixIn(knock, body, 0d, 1.0d);

        float[] ting = Resonance.decayingTone(random, 0.5d, 170d, 9d);
        Synth.normalize(ting, 1f);
        Synth.mixIn(knock, ting, 0.003d, 0.9d);

        float[] crack = Resonance.burst(random, 0.45d, x -> Synth.attackDecay(x, 0.001d, 10d), 5d, 100);
        Synth.normalize(crack, 1f);
        Synth.mixIn(knock, crack, 0d, 0.9d);

        float[] shell = Resonance.modalBody(random, 0.5d, 70d, 260d, 0.003d, 7d, 3d);
        Synth.normalize(shell, 1f);
        Synth.mixIn(knock, shell, 0.004d, 0.6d);

        Synth.saturate(Synth.normalize(knock, 1f), 2.4d);

        float[] pop = Resonance.lowThump(0.5d, 48d, 0.5d, 9d, 2.2d);
        Synth.mixIn(knock, pop, 0.006d, 0.75d);
        Synth.saturate(Synth.normalize(knock, 1f), 1.2d);

        float[] blend = Synth.silence(duration);
        Synth.mixIn(blend, knock, 0d, 1.0d);

        float[] resonance = Resonance.harmonicStack(random, duration, 45, 0.05d, 1.7d, 2, 1.3d, 1d, 5.5d, 0.85d);
        Synth.normalize(resonance, 1f);
        Synth.mixIn(blend, resonance, 0d, 0.45d);

        float[] squeak = Resonance.sparkle(random, duration, x -> Synth.attackDecay(x, 0.1d, 1.8d));
        Synth.normalize(squeak, 1f);
        Synth.mixIn(blend, squeak, 0d, 0.06d);

        float[] bloom = Resonance.drone(random, duration, 250d, 0.04d, 2.2d, 3d);
        Synth.normalize(bloom, 1f);
        Synth.mixIn(blend, bloom, 0.02d, 0.3d);

        Synth.fadeOut(blend, 0.5d);
        return Synth.fadeInOut(Synth.reverb(blend, 1.1d, 1.1d, 0.12d, 0.35d), 0d, 120d);
    }

    /**
     * Insect buzz: one generateLowHum hit with duration 0.8, thumpHz 40 and burstRate 7, under a
     * faint harmonic flutter, drone and sparkle that span 2.2.
     */
    static float[] generateInsectBuzz(Random random) {
        double duration = 2.2d;
        float[] drone = Synth.silence(duration);

        // The hum comes back 1.0 long (0.8 + 0.2), already normalized and saturated inside
        // generateLowHum, so it is mixed in at gain 1 without another normalize.
        float[] hum = generateLowHum(random, 0.8, 40, 7);
        Synth.mixIn(drone, hum, 0d, 1.0d);

        float[] flutter = Resonance.harmonicStack(random, duration, 18, 0.06d, 0.9d, 1, 1.4d, 0.4d, 2.2d, 0.7d);
        Synth.normalize(flutter, 1f);
        Synth.mixIn(drone, flutter, 0d, 0.16d);

        float[] twang = Resonance.drone(random, duration, 160d, 0.015d, 1.9d, 2.5d);
        Synth.normalize(twang, 1f);
        Synth.mixIn(drone, twang, 0.03d, 0.35d);

        float[] flick = Resonance.sparkle(random, duration, x -> Synth.attackDecay(x, 0.05d, 2.5d));
        Synth.normalize(flick, 1f);
        Synth.mixIn(drone, flick, 0d, 0.05d);

        Synth.fadeOut(drone, 0.5d);
        return Synth.fadeInOut(Synth.reverb(drone, 1.5d, 1.8d, 0.14d, 0.5d), 0d, 150d);
    }

    /**
     * Voice: a plucked-noise source whose rate wanders with brown noise feeds three formant
     * filters, with breath and presence curves shaping the level and the filter frequencies.
     */
    static float[] generateVoiceFormants(Random random) {
        double duration = 3.0d;
        // breath combines a smoothstep onset over 0.12, a bump of up to +0.35 centred on 0.16 with
        // width 0.09, two windowed lifts of 0.22 and 0.18, and a tail. From 1.75 that tail falls
        // as 0.85·(1 - (x - 1.75)/1.2)², reaching 0 at 2.95, where Math.max holds it until the 3.0
        // end.
        Synth.Curve breath = x -> Synth.smoothstep(x / 0.12d)
                * (1d + 0.35d * Math.exp(-Math.pow((x - 0.16d) / 0.09d, 2d))
                + 0.22d * NoiseSource.window(x, 0.55d, 1.05d)
                + 0.18d * NoiseSource.window(x, 1.15d, 1.7d))
                * (x < 1.75d
                ? 1d - 0.15d * Synth.smoothstep((x - 0.4d) / 1.3d)
                : 0.85d * Math.pow(Math.max(0d, 1d - (x - 1.75d) / 1.2d), 2d));

        // presence ramps up from 0.05 over 0.5, and from 1.2 on it is scaled down toward 0.4 of
        // its level, which is 1 - 0.6 when the second smoothstep reaches 1.
        Synth.Curve presence = x -> Synth.smoothstep((x - 0.05d) / 0.5d)
                * (1d - 0.6d * Synth.smoothstep((x - 1.2d) / 1.2d));

        float[] jitter = Synth.brownNoise(random, duration, 3d);
        // The rate curve 29 + 5·jitter uses the same clamped index conversion as the sea spray, so
        // jitter values of -1 and 1 would give 24 and 34. source is cloned for the first two
        // formant filters and passed unchanged only to the last, so each filter starts from the
        // same samples.
        float[] source = Synth.pluckedNoise(
                random,
                duration,
                x -> 29f + 5f * jitter[Math.min(jitter.length - 1, (int) (x * 44100d))],
                0.35d,
                0.28d
        );

        // three formant bands mixed together, then shaped by the breath envelope
        float[] voice = Synth.applyEnvelope(
                Synth.mixIn(
                        Synth.mixIn(
                                Synth.resonantFilter(source.clone(), 2, x -> 160d * (1d + 0.25d * presence.at(x)), x -> 2.2d),
                                Synth.resonantFilter(source.clone(), 2, x -> 360d + 160d * presence.at(x), x -> 3d),
                                0d, 0.8d),
                        Synth.resonantFilter(source, 2, x -> 780d + 220d * presence.at(x), x -> 3.5d),
                        0d, 0.45d),
                breath);

        // voice is the result of nested mixIn calls. Its three filters get frequency arguments of
        // 160 to 200, 360 to 520 and 780 to 1000 as presence goes from 0 to 1, and gains of 1, 0.8
        // and 0.45.
        float[] mix = Synth.silence(duration);
        Synth.mixIn(mix, Synth.normalize(voice, 1f), 0d, 1.0d);

        float[] brightness = Resonance.shapedNoise(random, duration, breath, 1500d, 700d, 0.3d, 7d);
        Synth.normalize(brightness, 1f);
        Synth.mixIn(mix, brightness, 0d, 0.3d);

        float[] sibilance = Synth.steppedNoise(random, duration, breath, 140);
        sibilance = Synth.highPass(sibilance, 650d, 0.8d);
        Synth.normalize(sibilance, 1f);
        Synth.mixIn(mix, sibilance, 0d, 0.3d);

        float[] throat = Resonance.resonate(Synth.modulatedNoise(random, duration, breath), 70d);
        Synth.mixIn(mix, Synth.normalize(throat, 1f), 0d, 0.25d);

        // The chest tone covers only the first 0.6 of the 3.0 voice.
        float[] chest = Resonance.decayingTone(random, 0.6d, 130d, 5d);
        Synth.normalize(chest, 1f);
        Synth.mixIn(mix, chest, 0d, 0.4d);

        Synth.saturate(Synth.normalize(mix, 1f), 1.6d);
        return Synth.fadeInOut(Synth.reverb(mix, 1.7d, 2.4d, 0.22d, 0.8d), 20d, 200d);
    }

    /**
     * Rattle: a spill curve drives the pellet noise, its filter, a resonated clatter and a
     * high-passed sizzle, layered over a short tone and thump at the start.
     */
    static float[] generateRattle(Random random) {
        double duration = 1.4d;
        double onsetAt = 0.32d;
        // spill rises as (x/0.32)^1.6 to 1 at onsetAt, then decays as e^(-3.2(x - 0.32)); both
        // sides give 1 at 0.32, and by 1.4 it is about 0.032.
        Synth.Curve spill = x -> x < onsetAt
                ? Math.pow(x / onsetAt, 1.6d)
                : Math.exp(-(x - onsetAt) * 3.2d);

        float[] grit = Synth.brownNoise(random, duration, 12d);

        float[] rattle = Synth.silence(duration);

        float[] shell = Resonance.decayingTone(random, 0.3d, 150d, 12d);
        Synth.normalize(shell, 1f);
        Synth.mixIn(rattle, shell, 0d, 0.5d);

        float[] shake = Resonance.lowThump(0.3d, 50d, 0.3d, 9d, 1.6d);
        Synth.mixIn(rattle, shake, 0.004d, 0.4d);

        // grit is indexed by render's sample index, as in the water stream, so both must have the
        // same length; the pellet filter frequency then runs from 350 to 1950 with spill.
        float[] pellets = Synth.render(
                duration,
                (time, index) -> Synth.randomSample(random) * spill.at(time) * (0.7d + 0.3d * grit[index])
        );
        pellets = Synth.stateVariableFilter(pellets, 0, x -> 350d + 1600d * spill.at(x), 0.7d);
        Synth.normalize(pellets, 1f);
        Synth.mixIn(rattle, pellets, 0d, 1.0d);

        float[] clatter = Resonance.resonate(Synth.modulatedNoise(random, duration, spill), 110d);
        Synth.normalize(clatter, 1f);
        Synth.mixIn(rattle, clatter, 0d, 0.7d);

        // The sizzle level is spill², for example 0.25 where spill is 0.5, so it falls faster than
        // the pellets.
        float[] sizzle = Synth.steppedNoise(random, duration, x -> Math.pow(spill.at(x), 2d), 80);
        sizzle = Synth.highPass(sizzle, 1200d, 0.7d);
        Synth.normalize(sizzle, 1f);
        Synth.mixIn(rattle, sizzle, 0d, 0.2d);

        Synth.fadeOut(rattle, 0.4d);
        Synth.saturate(Synth.normalize(rattle, 1f), 1.8d);
        return Synth.fadeInOut(Synth.reverb(rattle, 1.2d, 1.2d, 0.15d, 0.3d), 5.0d, 100d);
    }

    /**
     * Clang: a 0.8 slam built in generateLowHum's saturate, thump, saturate order, then placed in
     * a 2.0 tail with a lowHum hit at 0.48 and full-length harmonic, sparkle and drone layers.
     */
    static float[] generateMetalClang(Random random) {
        double duration = 2.0d;
        float[] slam = Synth.silence(0.8);

        float[] breath = Synth.windNoise(random, 0.0012d, 200d);
        Synth.normalize(breath, 1f);
        Synth.mixIn(slam, breath, 0d, 1.1d);

        // Two scrapes start at 0.03 and 0.07; each is a new wind-noise draw, lowpassed at 6000.
        for (double onset : new double[]{0.03d, 0.07d}) {
            float[] scrape = Synth.windNoise(random, 0.001d, 250d);
            scrape = Synth.lowPass(scrape, 6000d, 0.7d);
            Synth.normalize(scrape, 1f);
            Synth.mixIn(slam, scrape, onset, 0.6d);
        }

        float[] ping = Resonance.burst(random, 0.4d, x -> Synth.attackDecay(x, 0.001d, 9d), 6d, 100);
        Synth.normalize(ping, 1f);
        Synth.mixIn(slam, ping, 0d, 0.9d);

        Synth.saturate(Synth.normalize(slam, 1f), 2.3d);
        float[] ting = Resonance.lowThump(0.5d, 52d, 0.4d, 9d, 2d);
        Synth.mixIn(slam, ting, 0.005d, 0.55d);
        Synth.saturate(Synth.normalize(slam, 1f), 1.2d);

        float[] tail = Synth.silence(duration);
        Synth.mixIn(tail, slam, 0d, 1.0d);

        // generateLowHum with duration 0.7 returns a 0.9-long hit, so starting at 0.48 it runs to
        // 1.38, inside the 2.0 tail.
        Synth.mixIn(tail, generateLowHum(random, 0.7, 44, 8), 0.48d, 0.8d);

        float[] glow = Resonance.harmonicStack(random, duration, 30, 0.08d, 1.4d, 2, 1.2d, 0.6d, 4d, 0.8d);
        Synth.normalize(glow, 1f);
        Synth.mixIn(tail, glow, 0d, 0.3d);

        float[] squeal = Resonance.sparkle(random, duration, x -> Synth.attackDecay(x, 0.1d, 2d));
        Synth.normalize(squeal, 1f);
        Synth.mixIn(tail, squeal, 0d, 0.05d);

        float[] bloom = Resonance.drone(random, duration, 220d, 0.05d, 2.4d, 3d);
        Synth.normalize(bloom, 1f);
        Synth.mixIn(tail, bloom, 0.02d, 0.3d);

        Synth.fadeOut(tail, 0.4d);
        return Synth.fadeInOut(Synth.reverb(tail, 1.3d, 1.4d, 0.14d, 0.4d), 0d, 120d);
    }

    /**
     * Storm over 5.6: three generateLowHum hits, a noise cluster just after 0.55, random wind
     * sweeps, drone, pulses, sparkles, and chimes seeded from the main hit.
     */
    static float[] generateRainStorm(Random random) {
        double duration = 5.6d;
        float[] storm = Synth.silence(duration);

        // Hits start at 0, 0.55 and 0.95 with gains 0.45, 1 and 0.5.
        Synth.mixIn(storm, generateLowHum(random, 0.9, 40, 6), 0d, 0.45d);

        // The 0.55 hit (duration 1.5, so 1.7 long) is kept as bolt because the chimes below reuse
        // it.
        float[] bolt = generateLowHum(random, 1.5, 36, 9);
        Synth.mixIn(storm, bolt, 0.55d, 1d);
        Synth.mixIn(storm, generateLowHum(random, 0.8, 44, 5), 0.95d, 0.5d);

        float[] sizzle = Synth.windNoise(random, 0.0018d, 90d);
        sizzle = Synth.lowPass(sizzle, 7000d, 0.7d);
        Synth.normalize(sizzle, 1f);
        // sizzle, fizz and moan start at 0.552, 0.56 and 0.57, just after bolt's 0.55 start.
        Synth.mixIn(storm, sizzle, 0.552d, 0.5d);

        float[] fizz = Resonance.burst(random, 1d, x -> Synth.attackDecay(x, 0.004d, 3.5d), 8d, 170);
        Synth.normalize(fizz, 1f);
        Synth.mixIn(storm, fizz, 0.56d, 0.6d);

        float[] moan = Resonance.burst(random, 0.6d, x -> Synth.attackDecay(x, 0.002d, 6d), 3d, 90);
        Synth.normalize(moan, 1f);
        Synth.mixIn(storm, moan, 0.57d, 0.35d);

        float[] churn = Resonance.harmonicStack(random, duration, 90, 0.05d, 3.6d, 2, 1.3d, 0.6d, 6d, 0.8d);
        Synth.normalize(churn, 1f);
        Synth.mixIn(storm, churn, 0d, 0.55d);

        // Six sweeps with argument 6 to 9 start at random between 0.6 and 2.0; each pass takes two
        // draws here.
        int burstCount = 6;
        for (int i = 0; i < burstCount; i++) {
            float[] gust = Resonance.sweep(random, 6d + 3d * random.nextDouble(), 0.6d);
            Synth.normalize(gust, 1f);
            Synth.mixIn(storm, gust, 0.6d + 1.4d * random.nextDouble(), 0.25d);
        }

        float[] wash = Resonance.drone(random, duration, 140d, 0.3d, 0.8d, 2d);
        Synth.normalize(wash, 1f);
        Synth.mixIn(storm, wash, 0.5d, 0.55d);

        float[] tremor = Resonance.pulses(random, duration, 8, 0.8d, 3.8d, 250d);
        Synth.normalize(tremor, 1f);
        Synth.mixIn(storm, tremor, 0d, 0.3d);

        // The flare ramps through smoothstep from 0.5 over 0.6, then decays as e^(-0.9(x - 1.1))
        // after 1.1, to about 0.017 at the 5.6 end.
        float[] flare = Resonance.sparkle(
                random,
                duration,
                x -> Synth.smoothstep((x - 0.5d) / 0.6d) * Math.exp(-Math.max(0d, x - 1.1d) * 0.9d)
        );
        Synth.normalize(flare, 1f);
        Synth.mixIn(storm, flare, 0d, 0.06d);

        // The chimes come from Synth.truncate of bolt with 0.8 and are mixed at 0.55, bolt's own
        // start, without a normalize call.
        float[] growl = Resonance.bellChimes(random, Synth.truncate(bolt, 0.8d), new double[]{0.5d, 1.1d, 1.8d}, new double[]{0.3d, 0.2d, 0.12d}, new double[]{1200d, 700d, 450d});
        Synth.mixIn(storm, growl, 0.55d, 1d);

        Synth.fadeOut(storm, 1.0d);
        return Synth.fadeInOut(Synth.reverb(storm, 1.8d, 2.6d, 0.18d, 1.0d), 0d, 300d);
    }

    /**
     * Steam hiss in 0.45: a bell ping with four added resonances, a sweep, a burst, a thump and a
     * small harmonic stack, then saturate, reverb and fade.
     */
    static float[] generateSteamHiss(Random random) {
        double duration = 0.45d;
        float[] hiss = Synth.silence(duration);

        // addResonance gets four arrays of four entries in matching order: frequencies rise from
        // 2150 to 6600 while the two other arrays decrease.
        float[] ping = Synth.bell(random, 0.0004d, 12000d, 1d);
        ping = Synth.addResonance(ping, 0.12d, new double[]{2150d, 3420d, 5010d, 6600d}, new double[]{0.06d, 0.05d, 0.035d, 0.025d}, new double[]{1d, 0.8d, 0.55d, 0.35d});
        Synth.normalize(ping, 1f);
        Synth.mixIn(hiss, ping, 0d, 0.6d);

        float[] sigh = Resonance.sweep(random, 3d, 0.9d);
        Synth.normalize(sigh, 1f);
        Synth.mixIn(hiss, sigh, 0d, 0.8d);

        float[] breath = Resonance.burst(random, 0.1d, x -> Synth.attackDecay(x, 0.001d, 35d), 3d, 60);
        Synth.normalize(breath, 1f);
        Synth.mixIn(hiss, breath, 0.004d, 0.6d);

        float[] leak = Resonance.lowThump(0.15d, 105d, 0.25d, 30d, 1.5d);
        Synth.mixIn(hiss, leak, 0.002d, 0.35d);

        float[] chirp = Resonance.harmonicStack(random, duration, 3, 0.08d, 0.34d, 1, 1d, 0.4d, 1.2d, 0.6d);
        Synth.normalize(chirp, 1f);
        Synth.mixIn(hiss, chirp, 0d, 0.25d);

        Synth.saturate(Synth.normalize(hiss, 1f), 1.7d);
        return Synth.fadeInOut(Synth.reverb(hiss, 0.7d, 0.5d, 0.1d, 0.1d), 0d, 30d);
    }
}
