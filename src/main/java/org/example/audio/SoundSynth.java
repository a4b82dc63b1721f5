/*
 * Synthesizes game sound effects as float sample arrays and fills per-instrument parameter tables.
 * initTables writes SoundParams' static arrays at each Instrument's ordinal through two small
 * helpers. Each render method starts from Synth.silence buffers, builds layers from the Random it
 * is given, normalizes most layers and mixes each in at a time offset and gain, then shapes the
 * sum with saturation, fades and usually reverb. Resonance.resonate is overloaded, so the argument
 * count and types decide which generator runs at each call. The methods share no state except the
 * Random passed in; every layer that takes rnd may draw from it, so the order of render calls on
 * one seeded Random can change what each call produces.
 */
package org.example.audio;

import java.util.Random;

final class SoundSynth {
    /**
     * The private constructor keeps the class from being instantiated; everything is reached
     * through its static members.
     */
    private SoundSynth() {
    }

    static final double MAX_LEVEL = 1.0;
    static final double DECAY_RATE = 0.42;
    static final double RESONANCE_FACTOR = 1.8;

    // Fills the per-instrument parameter tables in SoundParams, indexed by instrument ordinal.
    static void initTables() {
        // The envelopes are written first because setEnvelope also copies peak into gain, so any
        // later gain write has to come after the matching setEnvelope call.
        setEnvelope(SoundParams.Instrument.PUNCH_CHARGE, 0.0f, 2, 0.0f, 60.0f);
        setEnvelope(SoundParams.Instrument.PUNCH_COLOSSAL, 0.12f, 3, 0.0f, 320.0f);
        setEnvelope(SoundParams.Instrument.STAR_DING, 0.08f, 3, 0.0f, 200.0f);
        setEnvelope(SoundParams.Instrument.GLORY_WHOOSH, 0.05f, 3, 0.10f, 80.0f);
        setEnvelope(SoundParams.Instrument.GLORY_SLAM, 0.05f, 3, 0.05f, 180.0f);
        setEnvelope(SoundParams.Instrument.GLORY_RIP, 0.10f, 2, 0.0f, 90.0f);
        setEnvelope(SoundParams.Instrument.EARTH_CRACK, 0.20f, 2, 0.1f, 300.0f);
        setEnvelope(SoundParams.Instrument.SKY_BOOM, 0.40f, 2, 0.0f, 1000.0f);
        setEnvelope(SoundParams.Instrument.BOLT_CHARGE, 0.0f, 3, 0.0f, 70.0f);
        setEnvelope(SoundParams.Instrument.BOLT_DASH, 0.1f, 3, 0.0f, 400.0f);

        // setCurve and the single-entry writes touch only the instruments named; every other slot
        // in these tables keeps whatever SoundParams already held.
        setCurve(SoundParams.Instrument.BOLT_DASH, 7.0f, 0.30f, 0.0f);
        SoundParams.chargeRatio[SoundParams.Instrument.BOLT_CHARGE.ordinal()] = 0.1f;
        SoundParams.tailAmount[SoundParams.Instrument.BOLT_DASH.ordinal()] = 0.85f;

        setCurve(SoundParams.Instrument.PUNCH_COLOSSAL,9.0f, 0.35f, 0.0f);
        setCurve(SoundParams.Instrument.GLORY_SLAM, 5.0f, 0.2f, 0.0f);
        setCurve(SoundParams.Instrument.EARTH_CRACK, 4.0f, 0.4f, 0.0f);
        setCurve(SoundParams.Instrument.SKY_BOOM, 3.0f, 0.8f, 0.1f);
        SoundParams.chargeRatio[SoundParams.Instrument.PUNCH_CHARGE.ordinal()] = 0.1f;
        SoundParams.tailAmount[SoundParams.Instrument.PUNCH_COLOSSAL.ordinal()] = 0.85f;
        SoundParams.tailAmount[SoundParams.Instrument.GLORY_SLAM.ordinal()] = 0.85f;
        SoundParams.tailAmount[SoundParams.Instrument.SKY_BOOM.ordinal()] = 0.85f;
        SoundParams.stretched[SoundParams.Instrument.SKY_BOOM.ordinal()] = true;
        SoundParams.oneShot[SoundParams.Instrument.GLORY_RIP.ordinal()] = true;
        SoundParams.oneShot[SoundParams.Instrument.STAR_DING.ordinal()] = true;
        // This must stay after the PUNCH_COLOSSAL setEnvelope call, which set gain to its 0.12
        // peak; moved earlier, that call would overwrite 0.02 with 0.12.
        SoundParams.gain[SoundParams.Instrument.PUNCH_COLOSSAL.ordinal()] = 0.02f;
    }

    /**
     * Writes five parallel tables at the instrument's ordinal, so each SoundParams array needs a
     * slot for every Instrument constant or the store throws ArrayIndexOutOfBoundsException. gain
     * starts out equal to peak.
     */
    private static void setEnvelope(SoundParams.Instrument inst, float peak, int voices, float attack, float freq) {
        int i = inst.ordinal();
        SoundParams.peak[i] = peak;
        SoundParams.gain[i] = peak;
        SoundParams.voices[i] = voices;
        SoundParams.attack[i] = attack;
        SoundParams.frequency[i] = freq;
    }

    /**
     * depth is 0 for every caller except SKY_BOOM, which passes 0.1.
     */
    private static void setCurve(SoundParams.Instrument inst, float start, float end, float depth) {
        SoundParams.curveStart[inst.ordinal()] = start;
        SoundParams.curveEnd[inst.ordinal()] = end;
        SoundParams.curveDepth[inst.ordinal()] = depth;
    }

    /**
     * Renders 3.3 s from four layers that all start at offset 0 and are all scaled by the same
     * rise and envelope curves, so they swell together over the first second and cut off together.
     */
    static float[] renderPunch(Random rnd) {
        final double dur = 3.3;
        final double attackT = 1.0;
        final double f0 = 70, f1 = 260;

        // Climbs as (t/1)^1.3 to 1 at t = 1 s and then holds; at t = 0.5 it is about 0.41.
        Synth.Curve rise = t -> (t < attackT) ? Math.pow(t / attackT, 1.3) : 1.0;
        final double doubleDur = 3.0;
        // Holds 1 until 3.0 s, then falls linearly to 0 at 3.25 s, which leaves 0.05 s of silence
        // in the 3.3 s buffer; at t = 3.1 it gives 0.6.
        Synth.Curve envelope = t -> t < doubleDur ? 1.0 : Math.max(0, 1.0 - (t - doubleDur) / 0.25);
        // Ripples between 0.56 and 1.0 nine times a second.
        Synth.Curve shimmer = t -> 0.78 + 0.22 * Math.sin(2 * Math.PI * 9 * t);
        final double resonanceFreq = 55.0;
        float[] out = Synth.silence(dur);
        float[] surge = Synth.modulatedNoise(rnd, dur, t -> (0.2 + 0.8 * rise.at(t)) * shimmer.at(t) * envelope.at(t));
        // The cutoff follows rise from 70 toward 260; at t = 0.5 it is 70 + 190 × 0.41 ≈ 148.
        surge = Synth.stateVariableFilter(surge, 0, t -> f0 + (f1 - f0) * rise.at(t), 0.9);
        Synth.mixIn(out, Synth.normalize(surge, 1.0f), 0.0, 0.9);
        float[] impact = Synth.modulatedNoise(rnd, dur, t -> rise.at(t) * envelope.at(t));
        Synth.mixIn(out, Synth.normalize(Resonance.resonate(impact, resonanceFreq), 1.0f), 0.0, 0.7);
        float[] punch = Synth.modulatedNoise(rnd, dur, t -> (0.1 + 0.9 * rise.at(t)) * envelope.at(t) * (0.85 + 0.15 * Math.sin(2 * Math.PI * 4.5 * t)));
        // Both the cutoff (700 to 2200) and the second curve (1.2 to 3.7) track rise. This
        // overload takes a curve in the last position, where the surge filter passes a constant.
        punch = Synth.stateVariableFilter(punch, 2, t -> 700 + (2200 - 700) * rise.at(t), t -> 1.2 + (3.7 - 1.2) * rise.at(t));
        Synth.mixIn(out, Synth.normalize(punch, 1.0f), 0.0, 0.35);
        // The crackle curve runs from 20 at the start to 400 once rise reaches 1, and envelope
        // drives it to 0 from 3.25 s on.
        float[] debris = Synth.bandPass(Synth.crackle(rnd, dur, t -> (20 + 380 * rise.at(t)) * envelope.at(t), 0.0015), 1800.0, 0.7);
        debris = Synth.normalize(debris, 1.0f);
        Synth.mixIn(out, debris, 0.0, 0.22);

        double amount = 1.6;
        float[] pre = Synth.normalize(out, 1.0f);
        Synth.saturate(pre, amount);
        return Synth.fadeOut(out, 0.05);
    }

    /**
     * Builds two 1.2 s premixes, pre0 and pre1, each layered, normalized and saturated. It places
     * them in a 3.2 s buffer with pre1 entering 0.17 s after pre0, then adds two resonate layers
     * that span the whole 3.2 s and a resonate layer fed from a truncated copy of pre0, and
     * finishes with fade, reverb and fadeInOut.
     */
    static float[] renderBolt(Random rnd) {
        final double windDur = 3.2;

        // pre0 collects the opening layers; their offsets of 1 to 3 ms stagger the layer onsets
        // slightly.
        float[] pre0 = Synth.silence(1.2);

        {
            float[] n = Synth.windNoise(rnd, 0.0006, 520.0);
            float[] bp = Synth.bandPass(n, 1400.0, 0.7);
            Synth.mixIn(pre0, Synth.normalize(bp, 1.0f), 0.0, 1.0);
        }

        {
            float[] n = Resonance.resonate(rnd, 0.6, 150.0, 8.0);
            Synth.mixIn(pre0, Synth.normalize(n, 1.0f), 0.002, 1.0);
        }

        {
            // This seven-argument call selects a different resonate overload from the
            // four-argument one just above.
            float[] n = Resonance.resonate(rnd, 0.7, 55.0, 320.0, 0.003, 6.0, 3.0);
            Synth.mixIn(pre0, Synth.normalize(n, 1.0f), 0.003, 0.95);
        }

        {
            float[] n = Resonance.resonate(rnd, 0.45, 220.0, 1100.0, 0.0015, 11.0, 5.0);
            Synth.mixIn(pre0, Synth.normalize(n, 1.0f), 0.001, 0.6);
        }

        {
            float[] n = Resonance.resonate(rnd, 0.35, t -> Synth.attackDecay(t, 0.001, 12.0), 3.0, 60);
            n = Synth.normalize(n, 1.0f);
            Synth.mixIn(pre0, n, 0.0, 0.6);
        }

        Synth.saturate(Synth.normalize(pre0, 1.0f), 2.4);

        Synth.mixIn(pre0, Resonance.resonate(1.0, 40.0, 0.7, 5.5, 2.5), 0.005, 0.8);

        Synth.saturate(Synth.normalize(pre0, 1.0f), 1.3);

        // pre1 goes into out at 0.17 s with gain 0.75, so it overlaps pre0 from 0.17 s to 1.2 s
        // and ends at 1.37 s.
        float[] pre1 = Synth.silence(1.2);
        {
            float[] n = Synth.windNoise(rnd, 0.0022, 160.0);
            float[] lp = Synth.lowPass(n, 3200.0, 0.7);
            float[] side = Synth.normalize(lp, 1.0f);
            Synth.mixIn(pre1, side, 0.0, 0.9);
            // A second, independent noise layer mixed in slightly later with inverted polarity.
            float[] n2 = Synth.windNoise(rnd, 0.0022, 160.0);
            float[] side2 = Synth.normalize(Synth.lowPass(n2, 3200.0, 0.7), 1.0f);
            Synth.mixIn(pre1, side2, 0.014, -0.7);
        }
        {
            float[] low = Resonance.resonate(0.9, 52.0, 0.4, 7.0, 2.1);
            Synth.mixIn(pre1, low, 0.004, 0.8);
        }

        Synth.saturate(Synth.normalize(pre1, 1.0f), 1.6);

        // out is 3.2 s long, which leaves about 1.8 s after both premixes for the long layers and
        // the reverb tail.
        float[] out = Synth.silence(windDur);

        Synth.mixIn(out, pre0, 0.0, 1.0);

        Synth.mixIn(out, pre1, 0.17, 0.75);

        {
            // These locals name the arguments of the ten-argument resonate overload, which
            // renderStarDing and renderWhoosh call with literals.
            int size = 55;
            double damping = 0.25;
            double wet = 2.3;
            int predelay = 2;
            double hi = 1.2;
            double lo = 0.5;
            double autoLpHz = 5.0;
            double amount = 0.8;

            float[] rvb = Resonance.resonate(rnd, windDur, size, damping, wet, predelay, hi, lo, autoLpHz, amount);
            Synth.mixIn(out, Synth.normalize(rvb, 1.0f), 0.0, 0.30);
        }

        {
            // Here size is a double and only six arguments follow, so a different overload runs
            // than in the block above.
            double size = 130.0;
            double damping = 0.05;
            double wet = 1.2;
            double hi = 1.7;

            float[] rvb = Resonance.resonate(rnd, windDur, size, damping, wet, hi);
            // Enters 30 ms late at gain 0.50, the louder of the two full-length layers.
            Synth.mixIn(out, Synth.normalize(rvb, 1.0f), 0.03, 0.50);
        }

        // Feeds pre0 cut to its first 0.6 s into resonate, together with three parallel
        // three-element arrays.
        Synth.mixIn(out, Resonance.resonate(rnd, Synth.truncate(pre0, 0.6), new double[]{0.42, 0.95, 1.6}, new double[]{0.30, 0.18, 0.10}, new double[]{1300, 750, 450}), 0.0, 1.0);

        Synth.fadeOut(out, 0.8);
        return Synth.fadeInOut(Synth.reverb(out, 1.4, 1.8, 0.16, 0.60), 0.0, 200.0);
    }

    /**
     * Renders a bright ring in 1.6 s. An additive body sits on 2637 Hz with partials near 1.5, 2.0
     * and 2.67 times it, a higher layer enters at 85 ms, and a filtered noise snap and a short
     * crackle sit on top before fade, reverb and fadeInOut.
     */
    static float[] renderGlory(Random rnd) {
        double hitDur = 1.6, ringDur = 1.4;
        double ringHz = 2637.0;

        float[] out = Synth.silence(hitDur);
        // At 1.4 s the body fits inside the 1.6 s buffer with 0.2 s to spare.
        float[] body = Synth.additiveTone(
                rnd, ringDur,
                new double[]{ringHz, 3960.0, 5290.0, 7050.0},
                2.6
        );
        Synth.mixIn(out, Synth.normalize(body, 1.0f), 0.0, 0.80);

        // The partials 3520, 5280 and 7040 are in the ratio 2:3:4; this 1.0 s layer starts at 85
        // ms and ends by 1.085 s.
        float[] hi = Synth.additiveTone(rnd, 1.0, new double[]{3520, 5280, 7040}, 3.5);
        Synth.mixIn(out, Synth.normalize(hi, 1.0f), 0.085, 0.35);

        double snapWindow = 0.5;
        float[] snap = Synth.modulatedNoise(rnd, snapWindow, t -> Synth.attackDecay(t, 0.004, 9.0));
        // The constant curve t -> 8200.0 gives the curve-taking overload a fixed cutoff.
        snap = Synth.stateVariableFilter(snap, 2, t -> 8200.0, 3.0);
        snap = Synth.normalize(snap, 1.0f);
        Synth.mixIn(out, snap, 0.0, 0.25);

        // The curve falls from 90 at t = 0 to about 4.5 by 0.5 s (90 × e^-3).
        float[] jingle = Synth.crackle(rnd, 0.6, t -> 90.0 * Math.exp(-t * 6.0), 0.0006);
        jingle = Synth.bandPass(jingle, 6000.0, 0.7);
        jingle = Synth.normalize(jingle, 1.0f);
        Synth.mixIn(out, jingle, 0.02, 0.12);

        Synth.fadeOut(out, 0.4);

        out = Synth.reverb(out, 1.2, 1.6, 0.25, 0.8);
        return Synth.fadeInOut(out, 0.0, 150.0);
    }

    /**
     * Renders a 0.5 s crack from three noise layers that share env: a filtered layer whose cutoff
     * sweeps with it, a body resonated at 140 and a band-passed top.
     */
    static float[] renderEarthCrack(Random rnd) {
        double dur = 0.5;
        double peakT = 0.16;

        // Rises as (t/0.16)^2 to 1 at 0.16 s, then decays as exp(-16(t-0.16)); at 0.26 s that is
        // e^-1.6 ≈ 0.20. Both branches give 1 at the peak, so there is no jump.
        Synth.Curve env = t -> (t < peakT)
                ? Math.pow(t / peakT, 2.0)
                : Math.exp(-(t - peakT) * 16.0);

        // Climbs linearly from 500 to 2900 at the peak, then drops by 1200 over the next 0.20 s
        // and holds at 1700 from 0.36 s on. Both branches meet at 2900.
        Synth.Curve cutoff = t -> (t < peakT)
                ? 500.0 + 2400.0 * t / peakT
                : 2900.0 - 1200.0 * Math.min(1.0, (t - peakT) / 0.20);

        float[] cont = Synth.modulatedNoise(rnd, dur, env);
        cont = Synth.stateVariableFilter(cont, 2, cutoff, 1.6);
        cont = Synth.normalize(cont, 1.0f);

        float[] out = Synth.silence(dur);
        Synth.mixIn(out, cont, 0.0, 0.9);

        float[] body = Synth.modulatedNoise(rnd, dur, env);
        body = Resonance.resonate(body, 140.0);
        body = Synth.normalize(body, 1.0f);
        Synth.mixIn(out, body, 0.0, 0.50);

        float[] sizzle = Synth.modulatedNoise(rnd, dur, t -> 0.6 * env.at(t));
        sizzle = Synth.bandPass(sizzle, 5000.0, 0.7);
        sizzle = Synth.normalize(sizzle, 1.0f);
        Synth.mixIn(out, sizzle, 0.0, 0.15);

        // Here the result of fadeOut is handed straight to fadeInOut.
        return Synth.fadeInOut(Synth.fadeOut(out, 0.15), 1.0, 20.0);
    }

    /**
     * Builds a 1 s noisy strike in noiseSnd and copies it into a 2.2 s buffer, so a bell and a
     * room layer can ring through the remaining 1.2 s before fade, reverb and fadeInOut.
     */
    static float[] renderStarDing(Random rnd) {
        double winDur = 1, ringDur = 2.2;

        float[] noiseSnd = Synth.silence(winDur);

        float[] coupling = Synth.normalize(Synth.windNoise(rnd, 0.0009, 380.0), 1.0f);
        Synth.mixIn(noiseSnd, coupling, 0.0, 1.0);

        float[] up = Resonance.resonate(rnd, 0.45, 160.0, 10.0);
        Synth.mixIn(noiseSnd, Synth.normalize(up, 1.0f), 0.002, 0.90);

        float[] lightUp = Resonance.resonate(rnd, 0.5, 70.0, 360.0, 0.002, 9.0, 4.0);
        Synth.mixIn(noiseSnd, Synth.normalize(lightUp, 1.0f), 0.003, 0.80);

        float[] led = Resonance.resonate(rnd, 0.35, 240.0, 1300.0, 0.0015, 13.0, 5.0);
        Synth.mixIn(noiseSnd, Synth.normalize(led, 1.0f), 0.001, 0.55);
        Synth.saturate(Synth.normalize(noiseSnd, 1.0f), 2.2);

        // Like the other resonate layers that take no Random, this one is mixed in without
        // normalize.
        Synth.mixIn(noiseSnd, Resonance.resonate(0.8, 44.0, 0.6, 6.5, 2.3), 0.004, 0.75);

        float[] tail = Synth.silence(ringDur);
        Synth.mixIn(tail, noiseSnd, 0.0, 1.0);
        // doubleVoices takes four parallel four-element arrays; only rows 0 to 2 of its result go
        // on to addResonance.
        double[][] sp = Synth.doubleVoices(new double[]{1760, 2690, 4130, 5870}, new double[]{0.90, 0.70, 0.50, 0.35}, new double[]{1.00, 0.70, 0.45, 0.30}, new double[]{3.0, 4.5, 6.0, 7.0});
        float[] bell = Synth.bell(rnd, 0.0012, 9000.0, 0.9);
        bell = Synth.addResonance(bell, 1.4, sp[0], sp[1], sp[2]);
        bell = Synth.normalize(bell, 1.0f);
        Synth.mixIn(tail, bell, 0.002, 0.28);

        // Spans the full 2.2 s at a low gain of 0.18.
        float[] room = Resonance.resonate(rnd, ringDur, 20, 0.10, 1.0, 2, 1.4, 0.4, 3.0, 0.8);
        Synth.mixIn(tail, Synth.normalize(room, 1.0f), 0.0, 0.18);

        Synth.fadeOut(tail, 0.50);
        tail = Synth.reverb(tail, 1.6, 1.9, 0.20, 0.7);
        return Synth.fadeInOut(tail, 0.0, 120.0);
    }

    /**
     * Swells over 0.42 s and then strikes. body and cloud follow env for 0.47 s, while burst,
     * slam, membr and the last resonate layer are all placed at or just after riseT, so their
     * onsets line up with env's peak.
     */
    static float[] renderSkyBoom(Random rnd) {
        double dur = 1.3;
        double riseT = 0.42;
        float[] out = Synth.silence(dur);

        // Rises as (t/0.42)^1.6 to 1 at 0.42 s, then falls as exp(-30(t-0.42)); by 0.52 s it is
        // e^-3 ≈ 0.05, so the swell collapses almost at once.
        Synth.Curve env = t -> (t < riseT)
                ? Math.pow(t / riseT, 1.6)
                : Math.exp(-(t - riseT) * 30.0);

        // Lasts riseT + 0.05 = 0.47 s, so it ends 50 ms after the peak.
        float[] body = Resonance.resonate(rnd, riseT + 0.05, 34.0, env, new double[]{120, 190, 310, 470});
        Synth.mixIn(out, Synth.normalize(body, 1.0f), 0.0, 0.50);

        float[] cloud = Synth.modulatedNoise(rnd, riseT + 0.05, t -> 0.20 + 0.80 * env.at(t));
        cloud = Synth.stateVariableFilter(cloud, 2, t -> 300.0 + 600.0 * env.at(t), 2.0);
        cloud = Synth.normalize(cloud, 1.0f);
        Synth.mixIn(out, cloud, 0.0, 0.25);

        // The curve starts at 3000 and falls as exp(-12t); at 0.25 s it is about 150.
        float[] burst = Synth.crackle(rnd, 0.30, t -> 3000.0 * Math.exp(-t * 12.0), 0.0012);
        burst = Synth.bandPass(burst, 700.0, 0.7);
        burst = Synth.normalize(burst, 1.0f);
        Synth.mixIn(out, burst, riseT, 0.80);

        float[] slam = Resonance.resonate(rnd, 0.40, t -> Synth.attackDecay(t, 0.001, 9.0), 2.0, 50);
        slam = Synth.normalize(slam, 1.0f);
        Synth.mixIn(out, slam, riseT, 0.60);

        float[] membr = Resonance.resonate(rnd, 0.40, 70.0, 300.0, 0.002, 12.0, 5.0);
        membr = Synth.normalize(membr, 1.0f);
        // Offsets of 3 and 4 ms after riseT stagger these two onsets just behind burst and slam.
        Synth.mixIn(out, membr, riseT + 0.003, 0.60);
        Synth.mixIn(out, Resonance.resonate(0.4, 58.0, 0.4, 11.0, 1.8), riseT + 0.004, 0.55);

        Synth.saturate(Synth.normalize(out, 1.0f), 1.8);

        Synth.fadeOut(out, 0.30);
        out = Synth.reverb(out, 1.0, 1.0, 0.14, 0.4);
        return Synth.fadeInOut(out, 0.0, 80.0);
    }

    /**
     * Layers a 3 s buffer with wind noise, a filtered resonate puff, a decaying crackle hiss,
     * full-length resonate layers and a low resonate layer at 6 ms, then applies fade, reverb and
     * fadeInOut.
     */
    static float[] renderWhoosh(Random rnd) {
        double dur = 3.0;
        float[] out = Synth.silence(dur);

        {
            float[] w = Synth.windNoise(rnd, 0.0014, 220.0);
            Synth.mixIn(out, Synth.normalize(w, 1.0f), 0.0, 0.6);
        }

        {
            // smoothstep ramps this curve in over the first 30 ms, then exp(-2.2t) brings it down
            // to about 0.11 by 1 s.
            float[] pitch = Resonance.resonate(
                    rnd, 1.4,
                    t -> Synth.smoothstep(t / 0.03) * Math.exp(-t * 2.2), 5.0, 120
            );
            // The cutoff starts at 3450 and sinks toward 250; at t = 1 it is 3200 × e^-1.6 + 250 ≈
            // 896.
            pitch = Synth.stateVariableFilter(
                    pitch, 0,
                    t -> 3200.0 * Math.exp(-t * 1.6) + 250.0,
                    0.7
            );
            float[] puff = Synth.normalize(pitch, 1.0f);
            Synth.mixIn(out, puff, 0.01, 0.8);
        }

        {
            // The curve 900 × exp(-3t) is down to about 45 at 1.0 s.
            float[] hiss = Synth.crackle(rnd, 1.2, t -> 900.0 * Math.exp(-t * 3.0), 0.0010);
            hiss = Synth.bandPass(hiss, 1200.0, 0.7);
            Synth.mixIn(out, Synth.normalize(hiss, 1.0f), 0.0, 0.30);
        }

        {
            float[] low = Resonance.resonate(rnd, dur, 110.0, 0.05, 1.1, 1.4);
            Synth.mixIn(out, Synth.normalize(low, 1.0f), 0.0, 0.80);
        }

        Synth.mixIn(out, Resonance.resonate(0.8, 36.0, 0.4, 5.0, 2.2), 0.006, 0.6);

        {
            float[] accent = Resonance.resonate(rnd, dur, 40, 0.30, 2.4, 2, 1.1, 0.4, 4.0, 0.7);
            Synth.mixIn(out, Synth.normalize(accent, 1.0f), 0.0, 0.25);
        }

        {
            double amount = 1.5;
            float[] sat = Synth.normalize(out, 1.0f);
            Synth.saturate(sat, amount);
        }

        Synth.fadeOut(out, 0.8);
        out = Synth.reverb(out, 1.6, 2.2, 0.16, 0.8);
        return Synth.fadeInOut(out, 0.0, 200.0);
    }

    /**
     * Renders 4.2 s from a low-passed wind bed, a resonate thud at 10 ms, and full-length crack
     * and rumble layers, then applies saturation, a 1 s fadeOut, reverb and fadeInOut.
     */
    static float[] renderHit(Random rnd) {
        double dur = 4.2;

        float[] out = Synth.silence(dur);

        float[] ground = Synth.windNoise(rnd, 0.004, 60.0);
        ground = Synth.lowPass(ground, 1400.0, 0.7);
        ground = Synth.normalize(ground, 1.0f);
        Synth.mixIn(out, ground, 0.0, 0.5);

        // Unlike the layers around it, thud0 is mixed in without normalize, so its level comes
        // straight from resonate.
        float[] thud0 = Resonance.resonate(1.3, 34.0, 0.3, 3.2, 2.0);
        Synth.mixIn(out, thud0, 0.01, 0.9);

        float[] crack = Resonance.resonate(rnd, dur, 9, 0.20, 3.6, 260.0);

        crack = Synth.normalize(crack, 1.0f);
        Synth.mixIn(out, crack, 0.00, 0.6);

        float[] rumble = Resonance.resonate(rnd, dur, 90.0, 0.2, 0.8, 0.9);
        rumble = Synth.normalize(rumble, 1.0f);
        Synth.mixIn(out, rumble, 0.0, 0.7);

        Synth.saturate(Synth.normalize(out, 1.0f), 1.3);
        Synth.fadeOut(out, 1.0);
        out = Synth.reverb(out, 2.2, 3.0, 0.25, 1.1);
        return Synth.fadeInOut(out, 0.0, 300.0);
    }

    /**
     * Renders 4.3 s with no reverb: a 1.8 s rising sweep and a thud that joins late, all held
     * until 4.0 s and then cut off linearly by 4.25 s.
     */
    static float[] renderSlam(Random rnd) {
        final double dur = 4.3;
        final double main = 1.8;
        final double tail = 4.0;
        final double fadeTime = tail;
        final double fadeTau = 0.25;
        final double flapHz = 12.0;

        // At t = 0.9, rise is 0.5^1.1 ≈ 0.47; it reaches 1 at 1.8 s.
        Synth.Curve rise = t -> (t < main) ? Math.pow(t / main, 1.1) : 1.0;
        // Silent for the first 60% of the main phase, then ramps up to full by its end.
        Synth.Curve thud = t -> (t < main * 0.6) ? 0.0 : (t < main) ? Math.pow((t - main * 0.6) / (main * 0.4), 1.4) : 1.0;
        // fadeTime equals tail, so u counts from the end of the hold. t = 4.1 gives u = 0.4 and a
        // level of 0.6, and from 4.25 s on the level stays at 0.
        Synth.Curve envelope = t -> {
            if (t < tail) return 1.0;
            double u = (t - fadeTime) / fadeTau;
            return Math.max(0.0, 1.0 - u);
        };
        // Swings between 0.40 and 1.0 twelve times a second.
        Synth.Curve burstNoise = t -> 0.70 + 0.30 * Math.sin(2 * Math.PI * flapHz * t);
        float[] pre = Synth.silence(dur);
        float[] sweep = Synth.modulatedNoise(rnd, dur, t -> (0.15 + 0.85 * rise.at(t)) * burstNoise.at(t) * envelope.at(t));
        // The cutoff sweeps from 1300 to 4200 and the second curve from 4.0 to 11.0, both tied to
        // rise.
        sweep = Synth.stateVariableFilter(sweep, 2, t -> 1300 + (4200 - 1300) * rise.at(t), t -> 4.0 + (11.0 - 4.0) * rise.at(t));
        Synth.mixIn(pre, Synth.normalize(sweep, 1.0f), 0.0, 0.5);
        float[] crunch = Synth.crackle(rnd, dur, t -> (50 + 900 * rise.at(t)) * envelope.at(t), 0.0009);
        crunch = Synth.bandPass(crunch, 2500.0, 0.7);
        crunch = Synth.normalize(crunch, 1.0f);
        Synth.mixIn(pre, crunch, 0.0, 0.5);
        float[] rumble = Synth.stateVariableFilter(Synth.modulatedNoise(rnd, dur, t -> rise.at(t) * burstNoise.at(t) * envelope.at(t)), 2, t -> 120.0, 3.0);
        Synth.mixIn(pre, Synth.normalize(rumble, 1.0f), 0.0, 0.4);
        // thud keeps hit silent until 1.08 s; at 1.44 s it is 0.5^1.4 ≈ 0.38, and the 2 Hz term
        // scales that by between 0.2 and 1.0.
        float[] hit = Synth.modulatedNoise(rnd, dur, t -> thud.at(t) * envelope.at(t) * (0.6 + 0.4 * Math.sin(2 * Math.PI * 2.0 * t)));
        Synth.mixIn(pre, Synth.normalize(Resonance.resonate(hit, 110.0), 1.0f), 0.0, 0.8);
        // The 0.20 floor lets slap sound from the start, while hit stays silent until thud opens.
        float[] slap = Synth.modulatedNoise(rnd, dur, t -> (0.20 + 0.80 * thud.at(t)) * envelope.at(t));
        Synth.mixIn(pre, Synth.normalize(Resonance.resonate(slap, 55.0), 1.0f), 0.0, 0.5);

        Synth.saturate(Synth.normalize(pre, 1.0f), 1.5);

        return Synth.fadeOut(pre, 0.05);
    }

    /**
     * Builds a 1.2 s strike premix rev and places it at the start of a 4.6 s buffer. It then adds
     * a full-length resonate layer, a second one entering at 0.35 s and a slow crackle at 0.20 s
     * before fade, reverb and fadeInOut.
     */
    static float[] renderBoom(Random rnd) {
        double dur = 4.6;

        float[] rev = Synth.silence(1.2);
        {
            float[] t1 = Synth.windNoise(rnd, 0.0005, 700.0);
            t1 = Synth.bandPass(t1, 2000.0, 0.7);
            Synth.mixIn(rev, Synth.normalize(t1, 1.0f), 0.0, 1.0);

            float[] debris = Synth.crackle(rnd, 0.40, t -> 4000.0 * Math.exp(-t * 14.0), 0.0006);
            debris = Synth.bandPass(debris, 1800.0, 0.7);
            Synth.mixIn(rev, Synth.normalize(debris, 1.0f), 0.0, 0.6);

            float[] wind = Synth.windNoise(rnd, 0.00110, 300.0);
            Synth.mixIn(rev, Synth.normalize(wind, 1.0f), 0.012, 0.8);

            float[] t2 = Resonance.resonate(rnd, 0.60, 150.0, 7.0);
            Synth.mixIn(rev, Synth.normalize(t2, 1.0f), 0.004, 0.90);

            float[] coil = Resonance.resonate(rnd, 0.50, 200.0, 1400.0, 0.001, 10.0, 6.0);
            Synth.mixIn(rev, Synth.normalize(coil, 1.0f), 0.002, 0.50);

            Synth.saturate(Synth.normalize(rev, 1.0f), 2.0);

            // This layer is added after the saturate call, at 8 ms and without normalize.
            Synth.mixIn(rev, Resonance.resonate(1.10, 38.0, 0.6, 4.5, 2.4), 0.008, 0.95);
        }

        float[] out = Synth.silence(dur);
        Synth.mixIn(out, rev, 0.0, 1.0);
        Synth.mixIn(out, Synth.normalize(Resonance.resonate(rnd, dur, 12, 0.45, 4.0, 260.0), 1.0f), 0.0, 0.60);
        Synth.mixIn(out, Synth.normalize(Resonance.resonate(rnd, dur, 100.0, 0.30, 0.9, 1.3), 1.0f), 0.35, 0.60);
        // The crackle curve 80 × exp(-2.5t) is about 6.6 at 1 s.
        Synth.mixIn(out, Synth.normalize(Synth.bandPass(
                Synth.crackle(rnd, dur, t -> 80.0 * Math.exp(-t * 2.5), 0.0012),
                2200.0, 0.7), 1.0f), 0.20, 0.15);
        Synth.fadeOut(out, 1.0);
        out = Synth.reverb(out, 1.8, 2.4, 0.20, 0.9);
        return Synth.fadeInOut(out, 0.0, 250.0);
    }
}
