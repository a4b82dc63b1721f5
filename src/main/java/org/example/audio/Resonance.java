package org.example.audio;

import java.util.Random;

/**
 * Resonant building blocks shared by the generators: struck tones, pitch sweeps, body thumps,
 * filtered noise bodies, grain scatters, early reflections and diffuse tails. The named methods
 * say what they make; {@code resonate} is the same set under one name, told apart by its
 * arguments.
 */
final class Resonance {

    private static final int RATE = Synth.SAMPLE_RATE;

    private Resonance() { }

    // ------------------------------------------------------------------ struck and swept tones

    /** A struck tone: a sine at {@code freq} under a noise tick, decaying at {@code decay} per second. */
    static float[] resonate(Random r, double dur, double freq, double decay) {
        double phase = r.nextDouble();
        return Synth.render(dur, (t, i) -> Math.sin(2 * Math.PI * (freq * t + phase)) * Synth.attackDecay(t, 0.001, decay)
                + 0.4 * Synth.randomSample(r) * Math.exp(-t * 900));
    }

    static float[] knock(Random r, double dur, double freq, double decay) { return resonate(r, dur, freq, decay); }

    static float[] burst(Random r, double dur, double freq, double decay) { return resonate(r, dur, freq, decay); }

    /** A bright struck tone: the knock through a high-pass, so only the tick and ring remain. */
    static float[] click(Random r, double dur, double freq, double decay) {
        return Synth.highPass(resonate(r, dur, freq, decay), freq * 0.5, 0.7);
    }

    /**
     * A tone falling from {@code hiHz} to {@code loHz} (the fall's speed is {@code shape} times
     * the decay), with band noise following the pitch; linear attack, exponential decay.
     */
    static float[] resonate(Random r, double dur, double loHz, double hiHz, double attack, double decay, double shape) {
        double[] phase = {0};
        float[] tone = Synth.render(dur, (t, i) -> {
            phase[0] += (loHz + (hiHz - loHz) * Math.exp(-t * decay * shape)) / RATE;
            return Math.sin(2 * Math.PI * phase[0]) * Synth.attackDecay(t, attack, decay);
        });
        float[] noise = Synth.stateVariableFilter(Synth.modulatedNoise(r, dur, t -> Synth.attackDecay(t, attack, decay)),
                Synth.BAND_PASS, t -> loHz + (hiHz - loHz) * Math.exp(-t * decay * shape), 2.0);
        return Synth.mixIn(tone, noise, 0, 0.5);
    }

    static float[] sweep(Random r, double dur, double loHz, double hiHz, double attack, double decay, double shape) {
        return resonate(r, dur, loHz, hiHz, attack, decay, shape);
    }

    static float[] toneBurst(Random r, double dur, double loHz, double hiHz, double attack, double decay, double shape) {
        return resonate(r, dur, loHz, hiHz, attack, decay, shape);
    }

    /**
     * A body thump: a sine at {@code freq} that starts {@code drop} higher and dives, decaying at
     * {@code decay}, driven into a soft clip by {@code drive}.
     */
    static float[] resonate(double dur, double freq, double drop, double decay, double drive) {
        float[] out = Synth.chirp(dur, freq, drop, decay);
        double norm = Math.tanh(drive);
        for (int i = 0; i < out.length; i++) out[i] = (float) (Math.tanh(out[i] * drive) / norm);
        return out;
    }

    static float[] thump(double dur, double freq, double drop, double decay, double drive) {
        return resonate(dur, freq, drop, decay, drive);
    }

    static float[] resonantTone(double dur, double freq, double drop, double decay, double drive) {
        return resonate(dur, freq, drop, decay, drive);
    }

    static float[] resonantBody(double dur, double freq, double drop, double decay, double drive) {
        return resonate(dur, freq, drop, decay, drive);
    }

    /** A pitched hit at {@code freq} under an envelope, with its octave and twelfth at the given shares. */
    static float[] shapedHit(Random r, double dur, double freq, Synth.Curve env, double octave, double twelfth) {
        double phase = r.nextDouble();
        return Synth.render(dur, (t, i) -> env.at(t) * (Math.sin(2 * Math.PI * (freq * t + phase))
                + octave * 0.5 * Math.sin(4 * Math.PI * freq * t) + twelfth * 0.5 * Math.sin(6 * Math.PI * freq * t)));
    }

    /** A voiced tone: a buzz at {@code baseHz} under an envelope, through formant band-passes. */
    static float[] resonate(Random r, double dur, double baseHz, Synth.Curve env, double[] formants) {
        float[] buzz = Synth.render(dur, (t, i) -> env.at(t) * (((baseHz * t) % 1.0) * 2 - 1 + 0.3 * Synth.randomSample(r)));
        float[] out = new float[buzz.length];
        for (int k = 0; k < formants.length; k++) {
            Synth.mixIn(out, Synth.bandPass(buzz.clone(), formants[k], 4.0), 0, 1.0 / (k + 1));
        }
        return out;
    }

    // ------------------------------------------------------------------------- filtered noise

    /** Noise under an envelope through a resonant low-pass at {@code hz} with resonance {@code q}. */
    static float[] resonate(Random r, double dur, Synth.Curve env, double q, int hz) {
        return Synth.stateVariableFilter(Synth.modulatedNoise(r, dur, env), Synth.LOW_PASS, t -> hz, q);
    }

    static float[] cluster(Random r, double dur, Synth.Curve env, double q, int hz) { return resonate(r, dur, env, q, hz); }

    static float[] pulses(Random r, double dur, Synth.Curve env, double q, int hz) { return resonate(r, dur, env, q, hz); }

    /** Noise under an envelope through a low-pass falling from {@code hiHz} to {@code loHz} at {@code fall} per second. */
    static float[] resonate(Random r, double dur, Synth.Curve env, double hiHz, double loHz, double q, double fall) {
        return Synth.stateVariableFilter(Synth.modulatedNoise(r, dur, env), Synth.LOW_PASS,
                t -> loHz + (hiHz - loHz) * Math.exp(-t * fall), q);
    }

    static float[] shapedBurst(Random r, double dur, Synth.Curve env, double hiHz, double loHz, double q, double fall) {
        return resonate(r, dur, env, hiHz, loHz, q, fall);
    }

    /** Noise under an envelope. */
    static float[] pulse(Random r, double dur, Synth.Curve env) {
        return Synth.modulatedNoise(r, dur, env);
    }

    static float[] burst(Random r, double dur, Synth.Curve env) { return pulse(r, dur, env); }

    static float[] envelopedBurst(Random r, double dur, Synth.Curve env) { return pulse(r, dur, env); }

    /** Noise band-passed around a moving centre, kept between {@code loHz} and {@code hiHz}. */
    static float[] bandNoise(Random r, double dur, Synth.Curve centre, double loHz, double hiHz) {
        return Synth.stateVariableFilter(Synth.modulatedNoise(r, dur, t -> 1), Synth.BAND_PASS,
                t -> Math.clamp(centre.at(t), loHz, hiHz), 1.2);
    }

    /** A resonant band around {@code freq} drawn out of the input. */
    static float[] resonate(float[] input, double freq) {
        return Synth.stateVariableFilter(input, Synth.BAND_PASS, t -> freq, 3.0);
    }

    // -------------------------------------------------------------------------- impact noises

    /** A decaying noise burst, brighter for small sizes: breath, spray, a hit's air. */
    static float[] resonate(Random r, double size) {
        return Synth.lowPass(Synth.modulatedNoise(r, 0.25 + 0.5 * size, t -> Synth.attackDecay(t, 0.003, 6 / size)),
                1500 + 3000 / size, 0.7);
    }

    static float[] noiseBurst(Random r, double size) { return resonate(r, size); }

    /** A hard strike: a noise crack over a low thump, longer and deeper for larger sizes. */
    static float[] strike(Random r, double size) {
        float[] out = Synth.highPass(Synth.modulatedNoise(r, 0.4 * size, t -> Synth.attackDecay(t, 0.0005, 25 / size)), 900, 0.7);
        return Synth.mixIn(out, thump(0.5 * size, 70 / Math.sqrt(size), 0.6, 9 / size, 1.5), 0, 0.8);
    }

    /** A metal clang: inharmonic partials struck together, lower for larger sizes. */
    static float[] clang(Random r, double size) {
        double f = 520 / size;
        return Synth.addResonance(Synth.modulatedNoise(r, 0.004, t -> 1), 0.5 + 0.8 * size,
                new double[]{f, f * 2.76, f * 5.40, f * 8.93}, new double[]{1.2 * size, 0.8 * size, 0.5 * size, 0.3 * size},
                new double[]{1.0, 0.6, 0.4, 0.25});
    }

    /** Splintering: dense sharp crackles thinning out over {@code dur}. */
    static float[] crack(Random r, double dur) {
        return Synth.highPass(Synth.crackle(r, dur, t -> 900 * Math.exp(-t * 4 / dur), 0.002), 600, 0.7);
    }

    /** Crumbling earth: low crackles and a dull rumble over {@code dur}. */
    static float[] crumble(Random r, double dur) {
        float[] out = Synth.lowPass(Synth.crackle(r, dur, t -> 400 * Math.exp(-t * 2.5 / dur), 0.006), 1800, 0.7);
        return Synth.mixIn(out, Synth.brownNoise(r, dur, 200), 0, 0.3);
    }

    /** A ringing cavity: noise through a low resonance that rings for {@code ring} seconds. */
    static float[] ringing(Random r, double dur, double ring) {
        return Synth.addResonance(Synth.modulatedNoise(r, 0.01, t -> 1), dur, new double[]{180, 310, 470},
                new double[]{ring, ring * 0.7, ring * 0.5}, new double[]{1.0, 0.6, 0.4});
    }

    /** Sand or grit running out: fine grains at {@code density} of full rate. */
    static float[] trickle(Random r, double dur, double density) {
        return Synth.highPass(Synth.crackle(r, dur, t -> 3000 * density * Synth.smoothstep(1 - t / dur), 0.0008), 1500, 0.7);
    }

    /** Tumbling pieces: knocks of falling size and rate over {@code dur}. */
    static float[] tumble(Random r, double dur, double weight) {
        float[] out = Synth.silence(dur);
        for (double t = 0; t < dur; t += 0.02 + r.nextDouble() * 0.12 * (1 + t)) {
            Synth.mixIn(out, knock(r, 0.08, 150 + 500 * r.nextDouble() / weight, 40), t, Math.exp(-t * 2 / dur));
        }
        return out;
    }

    static float[] resonate(Random r, double dur, double weight) { return tumble(r, dur, weight); }

    // ---------------------------------------------------------------- grains and reflections

    /** {@code count} short grains at random times between {@code from} and {@code to}, band-passed at {@code hz}. */
    static float[] resonate(Random r, double dur, int count, double from, double to, double hz) {
        float[] out = Synth.silence(dur);
        for (int k = 0; k < count; k++) {
            float[] grain = Synth.bandPass(Synth.modulatedNoise(r, 0.03, t -> Synth.attackDecay(t, 0.0005, 150)),
                    hz * (0.7 + 0.6 * r.nextDouble()), 3.0);
            Synth.mixIn(out, grain, from + (to - from) * r.nextDouble(), 0.3 + 0.7 * r.nextDouble());
        }
        return out;
    }

    static float[] scatter(Random r, double dur, int count, double from, double to) {
        return resonate(r, dur, count, from, to, 3000);
    }

    /** Mixes {@code count} grains between {@code from} and {@code to} into {@code out}, band-passed between the two frequencies. */
    static float[] scatterInto(Random r, float[] out, double from, double to, int count, double loHz, double hiHz, double gain) {
        for (int k = 0; k < count; k++) {
            float[] grain = Synth.bandPass(Synth.modulatedNoise(r, 0.03, t -> Synth.attackDecay(t, 0.0005, 150)),
                    loHz + (hiHz - loHz) * r.nextDouble(), 3.0);
            Synth.mixIn(out, grain, from + (to - from) * r.nextDouble(), gain * (0.4 + 0.6 * r.nextDouble()));
        }
        return out;
    }

    /** Early reflections of the input: one copy per delay, at its gain, low-passed at its frequency. */
    static float[] resonate(Random r, float[] input, double[] delays, double[] gains, double[] lowPassHz) {
        double longest = 0;
        for (double d : delays) longest = Math.max(longest, d);
        float[] out = new float[input.length + (int) (longest * RATE) + 1];
        for (int k = 0; k < delays.length; k++) {
            double jitter = 1 + 0.02 * Synth.randomSample(r);
            Synth.mixIn(out, Synth.lowPass(input.clone(), lowPassHz[k], 0.7), delays[k] * jitter, gains[k]);
        }
        return out;
    }

    static float[] reflections(Random r, float[] input, double[] delays, double[] gains, double[] lowPassHz) {
        return resonate(r, input, delays, gains, lowPassHz);
    }

    static float[] resonateModes(Random r, float[] input, double[] delays, double[] gains, double[] lowPassHz) {
        return resonate(r, input, delays, gains, lowPassHz);
    }

    /**
     * A diffuse tail: noise swelling in over {@code fadeIn} and out by {@code fadeOut} seconds,
     * low-passed at {@code lowHz}, with {@code layers} offset copies that blur it.
     */
    static float[] resonate(Random r, double dur, int lowHz, double fadeIn, double fadeOut, int layers,
                            double spread, double grain, double sway, double amount) {
        float[] out = Synth.silence(dur);
        for (int k = 0; k <= layers; k++) {
            double off = k * 0.01 * spread;
            float[] layer = Synth.modulatedNoise(r, Math.max(0, dur - off), t -> Synth.smoothstep(t / Math.max(1e-3, fadeIn))
                    * (1 - Synth.smoothstep((t - fadeIn) / Math.max(1e-3, fadeOut - fadeIn)))
                    * (1 - grain * 0.5 * (1 + Math.sin(2 * Math.PI * sway * t))));
            Synth.mixIn(out, Synth.lowPass(layer, lowHz * 8.0 * (1 + k), 0.7), off, amount / (k + 1));
        }
        return out;
    }

    static float[] resonantBody(Random r, double dur, int lowHz, double fadeIn, double fadeOut, int layers,
                                double spread, double grain, double sway, double amount) {
        return resonate(r, dur, lowHz, fadeIn, fadeOut, layers, spread, grain, sway, amount);
    }

    /** A rough bed: noise low-passed at {@code lowHz}, in at {@code fadeIn}, decaying at {@code decay}, roughened by {@code grit}. */
    static float[] resonate(Random r, double dur, double lowHz, double fadeIn, double decay, double grit) {
        return Synth.lowPass(Synth.modulatedNoise(r, dur, t -> Synth.smoothstep(t / Math.max(1e-3, fadeIn))
                * Math.exp(-t * decay) * (1 + grit * 0.3 * Synth.randomSample(r))), lowHz * 6, 0.9);
    }

    static float[] grit(Random r, double dur, double lowHz, double fadeIn, double decay, double grit) {
        return resonate(r, dur, lowHz, fadeIn, decay, grit);
    }

    // ------------------------------------------------------------ the layer names of the same set

    static float[] decayingTone(Random r, double dur, double freq, double decay) { return resonate(r, dur, freq, decay); }

    static float[] snap(Random r, double dur, double freq, double decay) { return click(r, dur, freq, decay); }

    static float[] modalBody(Random r, double dur, double loHz, double hiHz, double attack, double decay, double shape) {
        return resonate(r, dur, loHz, hiHz, attack, decay, shape);
    }

    static float[] lowThump(double dur, double freq, double drop, double decay, double drive) {
        return resonate(dur, freq, drop, decay, drive);
    }

    static float[] clattering(Random r, double dur, double baseHz, Synth.Curve env, double[] formants) {
        return resonate(r, dur, baseHz, env, formants);
    }

    static float[] burst(Random r, double dur, Synth.Curve env, double q, int hz) { return resonate(r, dur, env, q, hz); }

    static float[] shapedNoise(Random r, double dur, Synth.Curve env, double hiHz, double loHz, double q, double fall) {
        return resonate(r, dur, env, hiHz, loHz, q, fall);
    }

    static float[] filteredSweep(Random r, double dur, Synth.Curve centre, double loHz, double hiHz) {
        return bandNoise(r, dur, centre, loHz, hiHz);
    }

    static float[] hiss(Random r, double size) { return resonate(r, size); }

    static float[] pulses(Random r, double dur, int count, double from, double to, double hz) {
        return resonate(r, dur, count, from, to, hz);
    }

    static float[] scatterSparkles(Random r, float[] out, double from, double to, int count, double loHz, double hiHz, double gain) {
        return scatterInto(r, out, from, to, count, loHz, hiHz, gain);
    }

    static float[] bellChimes(Random r, float[] input, double[] delays, double[] gains, double[] lowPassHz) {
        return resonate(r, input, delays, gains, lowPassHz);
    }

    static float[] harmonicStack(Random r, double dur, int lowHz, double fadeIn, double fadeOut, int layers,
                                 double spread, double grain, double sway, double amount) {
        return resonate(r, dur, lowHz, fadeIn, fadeOut, layers, spread, grain, sway, amount);
    }

    static float[] drone(Random r, double dur, double lowHz, double fadeIn, double decay, double grit) {
        return resonate(r, dur, lowHz, fadeIn, decay, grit);
    }

    /** Splintering at {@code density} of full rate. */
    static float[] crack(Random r, double dur, double density) {
        float[] out = crack(r, dur);
        for (int i = 0; i < out.length; i++) if (r.nextDouble() > density) out[i] *= 0.3f;
        return out;
    }

    /** A deep rumble: brown noise under a swell and a long fall, over {@code size} seconds. */
    static float[] rumble(Random r, double size) {
        return Synth.applyEnvelope(Synth.brownNoise(r, size, 140), t -> Synth.attackDecay(t, 0.02, 3 / size));
    }

    /** Glittering ticks at a rate that follows the envelope. */
    static float[] sparkle(Random r, double dur, Synth.Curve env) {
        return Synth.highPass(Synth.sparkle(r, dur, t -> 300 * env.at(t), t -> 0.004), 2500, 0.7);
    }

    /** A whoosh: noise through a band that rises and falls over {@code dur}, {@code width} wide. */
    static float[] sweep(Random r, double dur, double width) {
        return Synth.stateVariableFilter(Synth.modulatedNoise(r, dur, t -> Math.sin(Math.PI * t / dur)),
                Synth.BAND_PASS, t -> 300 + 2500 * Math.sin(Math.PI * t / dur), 1 / Math.max(0.1, width));
    }
}
