/*
 * Builds short instrument sounds as float sample arrays from noise, resonator and filter layers on
 * the Synth and Resonance helpers. Each public builder follows the same path. It allocates a
 * silent buffer, builds each layer, passes it through normalize(..., 1f), and mixes it in with a
 * start offset and a gain. It then saturates, fades, and usually adds reverb before a final
 * fadeInOut. Most builders also mix in one or more buildResonance layers. Every noise layer takes
 * the same Random, so call order decides which random values each layer receives, and reordering
 * steps changes the output for a given seed.
 */
package org.example.audio;

import java.util.Random;

/**
 * Constructores de tonos de instrumentos. Cada instrumento mezcla capas de ruido filtrado,
 * resonadores, saturación y una cola de reverberación.
 */
final class InstrumentSynth {

    /**
     * GAIN_HIGH sets the level of the filtered mid-noise layer inside buildResonance.
     */
    static final double GAIN_LOW = 0.22, GAIN_MID = 5.55, GAIN_HIGH = 0.9;

    /**
     * The private constructor blocks instantiation, since every member here is static.
     */
    private InstrumentSynth() { }

    /** Capa resonante común: ruido de ataque, resonadores y un tono de cuerpo en {@code woodFreq}. */
    private static float[] buildResonance(Random rng, double dur, double woodFreq, double centerBoost) {
        // dur stretches every layer: lengths grow with it and rate arguments divide by it. With
        // dur = 1.2 the buffer is 0.7 + 0.72 = 1.42 s and the wind rate is 110 / 1.2 ≈ 91.7.
        // Callers pass their own durations, so dur must be positive or the divisions blow up.
        float[] a = Synth.silence(0.7 + 0.6 * dur);
        float[] wind    = Synth.normalize(Synth.windNoise(rng, 0.0012 + 0.001 * dur, 110 / dur), 1f);
        Synth.mixIn(a, wind, 0, centerBoost);
        float[] low     = Synth.normalize(Resonance.resonate(rng, 0.4 + 0.4 * dur, 160.0, 9.0 / dur), 1f);
        Synth.mixIn(a, low, 0.003, 1.0);
        // The filter frequency curve starts at 280 + 6500 = 6780 at t = 0 and falls toward 280. It
        // decays faster for short dur: with dur = 1.2 the exponent rate is 18 / 1.2 = 15 per
        // second.
        float[] midRaw  = Synth.stateVariableFilter(
                Synth.modulatedNoise(rng, 0.5 + 0.4 * dur,
                        t -> Synth.attackDecay(t, 0.0012, 20 / dur)),
                0, t -> 280 + 6500 * Math.exp(-t * 18 / dur), 0.7);
        float[] mid     = Synth.normalize(midRaw, 1f);
        Synth.mixIn(a, mid, 0, GAIN_HIGH);
        float[] disc    = Synth.normalize(
                Resonance.resonate(rng, 0.45 + 0.5 * dur, 60.0, 280.0, 0.004, 5.0 / dur, 3.0), 1f);
        Synth.mixIn(a, disc, 0.005, 0.5 + 0.35 * dur);
        // The result of saturate is not kept, so this step can only act through changes to the
        // array it is given. The flute layer is mixed in afterwards, so it never passes through
        // this saturation.
        Synth.saturate(Synth.normalize(a, 1f), 2.5);
        // The flute decay rate uses dur^0.8 instead of dur, so longer notes ring somewhat longer
        // without scaling linearly. With dur = 2.0 the rate is 8 / 1.74 ≈ 4.6.
        float[] flute   = Resonance.resonate(0.5 + 0.4 * dur, woodFreq,
                0.6, 8.0 / Math.pow(dur, 0.8), 2.2);
        Synth.mixIn(a, flute, 0.008, 0.8);
        return Synth.normalize(Synth.fadeOut(a, 0.3), 1f);
    }

    // ===================== CAMPANA =====================
    /** Campana: ruido filtrado, resonadores y bandas de brillo con envolvente suave. */
    static float[] buildBellTone(Random rng) {
        double ton = 0.4f, dur = 1.6;
        // Envelope e rises through smoothstep(t / ton) and multiplies by an exponential decay at
        // 1.8 per second that only starts once t passes ton = 0.4. At t = 1.0 the decay factor is
        // exp(-1.08) ≈ 0.34.
        Synth.Curve e = t -> Synth.smoothstep(t / ton) * Math.exp(-Math.max(0, t - ton) * 1.8);
        float[] a = Synth.silence(dur);
        float[] body = Synth.normalize(
                Synth.lowPass(Synth.windNoise(rng, 0.004, 40), 2200, 0.7), 1f);
        Synth.mixIn(a, body, 0, 0.7);
        float[] head = Synth.normalize(
                Resonance.resonate(rng, dur, 5, 0.020, 0.9, 380.0), 1f);
        Synth.mixIn(a, head, 0, 0.5);
        float[] part = Synth.normalize(
                Resonance.resonate(Synth.modulatedNoise(rng, dur, e), 70.0), 1f);
        Synth.mixIn(a, part, 0, 1.0);
        // The brightness layer is two band-pass noises at fixed 4200 and 6100. The second is mixed
        // into the first at gain 0.7, and the pair is then normalized and added at a low 0.22.
        float[] bright = Synth.normalize(Synth.mixIn(
                Synth.stateVariableFilter(Synth.modulatedNoise(rng, dur, t -> e.at(t) * 0.8), 2, t -> 4200, 3.0),
                Synth.stateVariableFilter(Synth.modulatedNoise(rng, dur, t -> e.at(t)), 2, t -> 6100, 4.0),
                0, 0.7), 1f);
        Synth.mixIn(a, bright, 0, 0.22);
        // The centre of the tin band moves as 160 + 60·smoothstep(t / ton), so its sweep follows
        // the same attack shape as envelope e.
        float[] tin = Synth.normalize(
                Synth.stateVariableFilter(Synth.modulatedNoise(rng, dur, e), 2,
                        t -> 160 + 60 * Synth.smoothstep(t / ton), 2.5), 1f);
        Synth.mixIn(a, tin, 0, 0.5);
        Synth.saturate(Synth.normalize(a, 1f), 1.8);
        // This layer is mixed in after saturation at a 0.05 offset, so the saturation does not
        // shape it.
        Synth.mixIn(a, Resonance.resonate(0.9, 38, 0.4, 4.5, 2.0), 0.05, 0.45);
        Synth.fadeOut(a, 0.6);
        // The sound is faded, then run through reverb, then fadeInOut is applied to the reverb
        // output, so the last fade also covers the reverb tail.
        return Synth.fadeInOut(Synth.reverb(a, 2.2, 3.2, 0.30, 1.2), 0, 300);
    }

    // ===================== PAD SUAVE =====================
    /** Pad suave: ruido que crece hasta {@code dur}, capas resonantes escalonadas y corte final. */
    static float[] buildPadTone(Random rng) {
        double dur = 1.2f, ton = 0.05;
        double k = 280;
        double[] kMod = { 200, 120, 55 };
        // buildV ramps linearly from 0 to 1 over dur and then holds at 1. It drives the level,
        // cutoff and crackle rate of the noise layers.
        Synth.Curve buildV = t -> Math.min(1.0, t / dur);
        // The envelope holds 1 until dur − 0.06 = 1.14 s. It then falls to 0.15 over 0.06 s, and
        // from there drops linearly to 0 by dur + 0.04 = 1.24 s, just inside the 1.25 s buffer.
        Synth.Curve envelope = t -> t < dur - 0.06 ? 1.0
                : t < dur ? 1.0 - 0.85 * Synth.smoothstep((t - (dur - 0.06)) / 0.06)
                : 0.15 * Math.max(0, 1.0 - (t - dur) / 0.04);
        // roll is made with the same duration as the render call below, so index i in the lambda
        // lines up sample by sample with it.
        float[] roll = Synth.brownNoise(rng, dur + ton, 7);
        // The cutoff falls from 5200 toward 5200 − 3900 = 1300 as buildV reaches 1, so the buzz
        // darkens while it swells.
        float[] buzz = Synth.stateVariableFilter(Synth.render(dur + ton,
                (t, i) -> Synth.randomSample(rng) * (0.15 + 0.85 * Math.pow(buildV.at(t), 1.4)) * (0.75 + 0.25 * roll[i])),
                0, t -> 5200 - 3900 * Math.pow(buildV.at(t), 1.3), 0.7);
        float[] air = Synth.stateVariableFilter(Synth.modulatedNoise(rng, dur + ton,
                t -> Math.pow(buildV.at(t), 2.0)),
                2, t -> 900 + 500 * Math.sin(buildV.at(t) * 3.0), 1.3);
        float[] blow = Resonance.resonate(Synth.modulatedNoise(rng, dur + ton,
                t -> 0.10 + 0.90 * Math.pow(buildV.at(t), 1.6)), 65.0);
        float[] level = Synth.silence(dur + ton);
        Synth.mixIn(level, Synth.normalize(buzz, 1f), 0, 0.9);
        Synth.mixIn(level, Synth.normalize(air, 1f), 0, 0.3);
        Synth.mixIn(level, Synth.normalize(blow, 1f), 0, 0.9);
        float[] creak = Synth.normalize(Synth.bandPass(Synth.crackle(rng, dur + ton,
                t -> 30 + 700 * Math.pow(buildV.at(t), 2.0), 0.0012), 2200, 0.7), 1f);
        Synth.mixIn(level, creak, 0, 0.2);
        Synth.saturate(Synth.normalize(level, 1f), 1.7);
        // Each petal's delay is sqrt(1 − kMod[i] / k)·dur: for 200, 120 and 55 this gives about
        // 0.64, 0.91 and 1.08 s. Lower kMod values therefore enter later. Any kMod above k would
        // make the square root NaN. Petal length, wood frequency (46, 43, 40), cutoff and gain all
        // step with i.
        for (int i = 0; i < kMod.length; i++) {
            double delay = Math.sqrt(1 - kMod[i] / k) * dur;
            float[] petal = buildResonance(rng, 0.8 + 0.35 * i, 46 - 3 * i, 0.6);
            Synth.lowPass(petal, 2600 + 1400 * i, 0.7);
            Synth.mixIn(level, petal, delay, 0.55 + 0.2 * i);
        }
        // A 0.04 s smoothstep fade-in is multiplied into the same envelope, so the onset and the
        // cut-off are applied in one pass.
        Synth.applyEnvelope(level, t -> Synth.smoothstep(t / 0.04) * envelope.at(t));
        return Synth.fadeInOut(level, 0, 10);
    }

    // ===================== BRONCE =====================
    /** Bronce: ataque de ruido brillante, capa resonante, formantes fijos y sostenido estable. */
    static float[] buildBrassTone(Random rng) {
        // lip is 0.0, so every lip + x offset below is just x.
        double dur = 5.2, lip = 0.0;
        float[] a = Synth.silence(dur + lip);
        // The lip-noise cutoff slides linearly from 8500 at t = 0 down to 1500 at the end of its
        // 0.12 s length.
        float[] lipNoise = Synth.normalize(Synth.stateVariableFilter(
                Synth.modulatedNoise(rng, 0.12, t -> Math.exp(-t * 25.0)), 0, t -> 8500 - 7000 * t / 0.12, 0.8), 1f);
        Synth.mixIn(a, lipNoise, lip, 0.45);
        float[] lipBuzz = Synth.normalize(Resonance.resonate(rng, 1.8), 1f);
        Synth.mixIn(a, lipBuzz, lip, 0.8);
        float[] skin = buildResonance(rng, 1.9, 36, 1.3);
        Synth.mixIn(a, skin, lip, 1.0);
        float[] plate = Synth.normalize(Resonance.resonate(rng, 3.5,
                t -> Synth.smoothstep(t / 0.05) * Math.exp(-t * 1.1), 5200.0, 380.0, 1.1, 11.0), 1f);
        Synth.mixIn(a, plate, lip + 0.02, 0.45);
        Synth.saturate(Synth.normalize(a, 1f), 1.35);
        Synth.mixIn(a, Resonance.resonate(1.0, 34, 0.7, 4.8, 2.3), lip + 0.01, 0.55);
        float[] callearly = Synth.normalize(Resonance.resonate(rng, dur, 70, 0.5, 4.2, 2, 1.2, 0.5, 5.0, 0.8), 1f);
        Synth.mixIn(a, callearly, lip, 0.28);
        float[] calltail = Synth.normalize(Resonance.resonate(rng, dur, 10, 0.5, 4.2, 240.0), 1f);
        Synth.mixIn(a, calltail, lip, 0.35);
        float[] steady = Synth.normalize(Resonance.resonate(rng, dur, 120.0, 0.2, 0.7, 1.8), 1f);
        Synth.mixIn(a, steady, lip + 0.05, 0.55);
        // The first 0.8 s of the skin layer drives three resonances. The three arrays are read as
        // parallel triples, so they must keep equal lengths.
        float[] form = Resonance.resonate(rng, Synth.truncate(skin, 0.8),
                new double[]{0.50, 1.15, 1.9}, new double[]{0.34, 0.22, 0.13}, new double[]{1200, 700, 430});
        Synth.mixIn(a, form, lip, 1.0);
        Synth.fadeOut(a, 1.0);
        return Synth.fadeInOut(Synth.reverb(a, 2.0, 2.8, 0.20, 1.0), 0, 300);
    }

    // ===================== CUERDAS =====================
    /** Cuerdas: ataque de arco, capa resonante del cuerpo y ruido de liberación. */
    static float[] buildStringTone(Random rng) {
        double ton = 0.22, dur = 2.4;
        float[] a = Synth.silence(dur);
        // The attack rises as (t / ton)^1.5 to 1 at ton = 0.22. After that it falls at 30 per
        // second, reaching exp(-3) ≈ 0.05 only 0.1 s later. The same curve shapes notch, bow and
        // scratch.
        Synth.Curve envelope = t -> t < ton ? Math.pow(t / ton, 1.5) : Math.exp(-(t - ton) * 30.0);
        float[] notch = Synth.normalize(Resonance.resonate(rng, ton + 0.05,
                t -> 0.3 + 0.7 * envelope.at(t), 6.0, 120), 1f);
        Synth.mixIn(a, notch, 0, 0.28);
        float[] bow = Synth.normalize(Resonance.resonate(Synth.modulatedNoise(rng, dur, envelope), 90.0), 1f);
        Synth.mixIn(a, bow, 0, 0.4);
        float[] scratch = Synth.normalize(Resonance.resonate(rng, ton + 0.1, 40.0, envelope,
                new double[]{95, 160, 250, 370}), 1f);
        Synth.mixIn(a, scratch, 0, 0.22);
        float[] body = buildResonance(rng, 1.2, 44, 1.1);
        // The body, spray and grain layers start at ton, so they enter when the bow attack peaks.
        // grain lasts dur − ton, which makes it end at dur.
        Synth.mixIn(a, body, ton, 1.0);
        float[] spray = Synth.normalize(
                Synth.bandPass(Synth.windNoise(rng, 0.0016, 70), 400, 0.7), 1f);
        Synth.mixIn(a, spray, ton, 0.45);
        float[] grain = Synth.normalize(Resonance.resonate(rng, dur - ton, 6, 0.05, 1.4, 420.0), 1f);
        Synth.mixIn(a, grain, ton, 0.35);
        // releaseV is 0 before ton and ramps to 1 over 0.06 s. It then holds until ton + 0.25 =
        // 0.47 s and decays at 2.2 per second from there.
        Synth.Curve releaseV = t -> t < ton ? 0 : Math.min(1.0, (t - ton) / 0.06) * Math.exp(-Math.max(0, t - ton - 0.25) * 2.2);
        float[] roll = Synth.brownNoise(rng, dur, 16);
        // roll has the same dur as this render, keeping index i in range. The band centre starts
        // at 380 + 1200 = 1580 and falls toward 380 after ton.
        float[] wing = Synth.stateVariableFilter(Synth.render(dur,
                (t, i) -> Synth.randomSample(rng) * releaseV.at(t) * (0.7 + 0.3 * roll[i])),
                2, t -> 380 + 1200 * Math.exp(-Math.max(0, t - ton) * 1.6), 0.7);
        Synth.mixIn(a, Synth.normalize(wing, 1f), 0, 0.5);
        float[] tail = Synth.normalize(Resonance.resonate(rng, dur, 14, ton + 0.05, ton + 1.1,
                2, 1.0, 0.5, 2.5, 0.7), 1f);
        Synth.mixIn(a, tail, 0, 0.18);
        Synth.fadeOut(a, 0.5);
        return Synth.fadeInOut(Synth.reverb(a, 1.6, 1.6, 0.16, 0.5), 0, 200);
    }

    // ===================== FLAUTA =====================
    /** Flauta: soplo de aire filtrado, banda de boca, resonancia y siseo. */
    static float[] buildFluteTone(Random rng) {
        double dur = 1.2;
        // swell reaches 1 at 0.6 s. amp combines a 0.05 s smoothstep onset with a level rising
        // from 0.35 to 1.0 and a decay at 5 per second after 0.8 s. That decay leaves exp(-2) ≈
        // 0.14 at the 1.2 s end.
        Synth.Curve swell = t -> Math.min(1.0, t / 0.6);
        Synth.Curve amp = t -> Synth.smoothstep(t / 0.05)
                * (0.35 + 0.65 * Math.pow(swell.at(t), 1.3)) * (t < 0.8 ? 1 : Math.exp(-(t - 0.8) * 5));
        float[] rumble = Synth.brownNoise(rng, dur, 22);
        // The air cutoff opens from 700 to 4900 as swell reaches 1. rumble shares dur with this
        // render, so index i matches.
        float[] air = Synth.stateVariableFilter(Synth.render(dur,
                (t, i) -> Synth.randomSample(rng) * amp.at(t) * (0.7 + 0.3 * rumble[i])),
                0, t -> 700 + 4200 * swell.at(t), 0.7);
        float[] mouth = Synth.stateVariableFilter(Synth.modulatedNoise(rng, dur,
                t -> amp.at(t) * swell.at(t)), 2, t -> 1300 + 1600 * swell.at(t), 2.2);
        float[] tube = Resonance.resonate(Synth.modulatedNoise(rng, dur, amp), 100.0);
        float[] lipHiss = Synth.bandPass(Synth.crackle(rng, dur,
                t -> 200 + 1500 * swell.at(t), 0.0015), 1500, 0.7);
        float[] air2 = Synth.silence(dur);
        Synth.mixIn(air2, Synth.normalize(air, 1f), 0, 1.0);
        Synth.mixIn(air2, Synth.normalize(mouth, 1f), 0, 0.25);
        Synth.mixIn(air2, Synth.normalize(tube, 1f), 0, 0.9);
        // lipHiss is shaped by amp here, after band-passing, because its crackle source only
        // follows swell through its rate curve.
        Synth.mixIn(air2, Synth.normalize(Synth.applyEnvelope(lipHiss, amp), 1f), 0, 0.3);
        Synth.saturate(Synth.normalize(air2, 1f), 1.8);
        Synth.fadeOut(air2, 0.2);
        return Synth.fadeInOut(air2, 5.0, 60);
    }

    // ===================== OBOE =====================
    /** Oboe: ruido de lengüeta, capa resonante, resonadores y formantes fijos. */
    static float[] buildOboeTone(Random rng) {
        double dur = 5.0;
        float[] a = Synth.silence(dur);
        float[] reedSeat = Synth.normalize(Synth.bandPass(
                Synth.windNoise(rng, 0.0009, 90), 1500, 0.7), 1f);
        Synth.mixIn(a, reedSeat, 0, 0.8);
        // The crackle rate curve 3000·exp(-14t) starts at 3000 and drops below about 50 by the end
        // of its 0.30 s length.
        float[] chiff = Synth.normalize(Synth.bandPass(
                Synth.crackle(rng, 0.30, t -> 3000 * Math.exp(-t * 14), 0.0006), 2500, 0.7), 1f);
        Synth.mixIn(a, chiff, 0, 0.35);
        float[] case_ = buildResonance(rng, 1.7, 38, 1.2);
        Synth.mixIn(a, case_, 0.004, 1.0);
        // The sine factor moves from 0.6 at t = 0 up to 1.0 at 0.4 s, back to 0.6 at 0.8 s, and
        // stays there.
        float[] nose = Synth.normalize(Resonance.resonate(rng, 1.0,
                t -> Synth.attackDecay(t, 0.004, 3.2) * (0.6 + 0.4 * Math.sin(Math.min(1.0, t / 0.8) * Math.PI)), 8.0, 170), 1f);
        Synth.mixIn(a, nose, 0.03, 0.55);
        float[] duct = Synth.normalize(Resonance.resonate(rng, 0.9, 28.0,
                t -> Synth.attackDecay(t, 0.05, 3.0), new double[]{70, 120, 190, 280}), 1f);
        Synth.mixIn(a, duct, 0.06, 0.35);
        Synth.saturate(Synth.normalize(a, 1f), 1.4);
        Synth.mixIn(a, Resonance.resonate(1.0, 33, 0.8, 4.6, 2.4), 0.008, 0.6);
        float[] bore = Synth.normalize(Resonance.resonate(rng, dur, 80, 0.15, 3.4, 2, 1.3, 0.6, 6.0, 0.8), 1f);
        Synth.mixIn(a, bore, 0, 0.30);
        float[] zamar = Synth.normalize(Resonance.resonate(rng, dur, 9, 0.25, 3.8, 300.0), 1f);
        Synth.mixIn(a, zamar, 0, 0.4);
        float[] detach = Synth.normalize(Resonance.resonate(rng, dur, 130.0, 0.2, 0.8, 2.2), 1f);
        Synth.mixIn(a, detach, 0.04, 0.5);
        // The first 0.7 s of the case_ layer drives three fixed formant resonances. The three
        // arrays must stay the same length.
        float[] form = Resonance.resonate(rng, Synth.truncate(case_, 0.7),
                new double[]{0.45, 1.00, 1.7}, new double[]{0.32, 0.20, 0.12}, new double[]{1300, 750, 450});
        Synth.mixIn(a, form, 0, 1.0);
        Synth.fadeOut(a, 1.0);
        return Synth.fadeInOut(Synth.reverb(a, 1.9, 2.4, 0.18, 0.9), 0, 300);
    }

    // ===================== CAMPANILLA =====================
    /** Campanilla: tres golpes cortos, placa filtrada con envolvente y resonancias tras {@code beat}. */
    static float[] buildChimeTone(Random rng) {
        double dur = 2.4, beat = 0.42;
        float[] a = Synth.silence(dur);
        // The three strikes at 0, 0.2 and 0.34 s use chirp bases 52, 56 and 60 and gains 0.45,
        // 0.65 and 0.85, so each hit is higher and louder.
        double[] strikeTimes = { 0.0, 0.2, 0.34 };
        for (int i = 0; i < strikeTimes.length; i++) {
            float[] clack = Synth.mixIn(Synth.normalize(Synth.chirp(0.25, 52 + 4 * i, 0.35, 16.0), 1f),
                    Synth.normalize(Resonance.resonate(rng, 0.2, 50.0, 180.0, 0.003, 20.0, 3.0), 1f), 0.02, 0.6);
            Synth.mixIn(clack, Synth.normalize(Synth.chirp(0.2, 60.0, 0.3, 20.0), 1f), 0.09, 0.55);
            Synth.mixIn(a, clack, strikeTimes[i], 0.45 + 0.20 * i);
        }
        // The envelope stays 0 until beat = 0.42 s, after the last strike, and rises over 0.08 s.
        // It holds until beat + 0.55 s and then decays at 2.2 per second.
        Synth.Curve envelope = t -> t < beat ? 0 : Synth.smoothstep((t - beat) / 0.08) * Math.exp(-Math.max(0, t - beat - 0.55) * 2.2);
        float[] plate = Synth.pluckedNoise(rng, dur, t -> 74, 0.55, 0.12);
        Synth.applyEnvelope(plate, envelope);
        // Each high-pass gets its own clone of plate. plate itself goes to lowPass only after all
        // three clones have been taken.
        float[] skin = Synth.mixIn(Synth.highPass(plate.clone(), 480, 2.2),
                Synth.highPass(plate.clone(), 1150, 3.0), 0, 0.8);
        Synth.mixIn(skin, Synth.highPass(plate.clone(), 2500, 4.0), 0, 0.35);
        Synth.mixIn(skin, Synth.lowPass(plate, 260, 0.7), 0, 0.6);
        Synth.mixIn(skin, Synth.normalize(Synth.stateVariableFilter(
                Synth.modulatedNoise(rng, dur, envelope), 2, t -> 900, 0.8), 1f), 0, 0.35);
        Synth.saturate(Synth.normalize(skin, 1f), 3.4);
        Synth.mixIn(a, Synth.normalize(skin, 1f), 0, 0.8);
        // throat lasts dur − beat and starts at beat, so it ends exactly at dur.
        float[] throat = Synth.normalize(Resonance.resonate(rng, dur - beat,
                t -> Synth.smoothstep(t / 0.05) * Math.exp(-t * 1.6), 4800.0, 420.0, 1.3, 13.0), 1f);
        Synth.mixIn(a, throat, beat, 0.55);
        Synth.mixIn(a, buildResonance(rng, 1.0, 44, 0.5), beat, 0.8);
        Synth.saturate(Synth.normalize(a, 1f), 1.3);
        float[] partials = Resonance.resonate(rng, Synth.truncate(skin, 0.9), new double[]{0.40, 0.85},
                new double[]{0.22, 0.12}, new double[]{1500, 900});
        Synth.mixIn(a, partials, 0.1, 1.0);
        Synth.fadeOut(a, 0.5);
        return Synth.fadeInOut(Synth.reverb(a, 1.4, 1.4, 0.18, 0.5), 0, 200);
    }

    // ===================== CORO =====================
    /** Coro: dos bandas de voz con vibrato, soplo filtrado y un cierre resonante en {@code vowelEnd}. */
    static float[] buildChoirTone(Random rng) {
        double dur = 5.0, vowelEnd = 3.0;
        // shape fades in over 0.35 s and grows linearly from 0.5 to 1.0 up to vowelEnd. It then
        // falls at 60 per second, reaching about 0.05 after 0.05 s.
        Synth.Curve shape = t -> t < vowelEnd
                ? Synth.smoothstep(t / 0.35) * (0.5 + 0.5 * t / vowelEnd)
                : Math.exp(-(t - vowelEnd) * 60);
        float[] a = Synth.silence(dur);
        float[] breath = Synth.normalize(Synth.bandPass(
                Synth.windNoise(rng, 0.0015, 60), 900, 0.7), 1f);
        Synth.mixIn(a, breath, 0, 0.6);
        float[] bite = Synth.normalize(Synth.stateVariableFilter(
                Synth.modulatedNoise(rng, 0.5, t -> Synth.attackDecay(t, 0.004, 7.0)), 2,
                t -> 2400 - 1500 * Math.min(1.0, t / 0.4), 1.6), 1f);
        Synth.mixIn(a, bite, 0, 0.4);
        Synth.mixIn(a, Synth.normalize(
                Resonance.resonate(rng, 0.5, 50.0, 200.0, 0.004, 8.0, 3.0), 1f), 0.005, 0.5);
        // fase del vibrato, acumulada muestra a muestra
        double[] vib = new double[1];
        // Two narrow bands with a high Q of 9.0 sit at the nearby values 46 and 49. Summing them
        // gives the two voice bands.
        float[] cordsA = Synth.stateVariableFilter(
                Synth.modulatedNoise(rng, dur, shape), 2, t -> 46, 9.0);
        float[] cordsE = Synth.stateVariableFilter(
                Synth.modulatedNoise(rng, dur, shape), 2, t -> 49, 9.0);
        float[] cords = Synth.mixIn(cordsA, cordsE, 0, 1.0);
        // The phase step divides a rate in Hz by 44100, so the stated rates hold only at that many
        // samples per second. The rate climbs from 1.4 Hz to 9.4 Hz at vowelEnd and stays there.
        // The cubed raised cosine keeps quiver within 0..1.
        float[] quiver = Synth.render(dur, (t, i) -> {
            vib[0] += (1.4 + 8.0 * Math.pow(Math.min(1.0, t / vowelEnd), 2.0)) / 44100.0;
            return Math.pow(0.5 + 0.5 * Math.cos(2 * Math.PI * vib[0]), 3.0);
        });
        // quiver and cords both come from dur, so the loop indices match. Each cords sample is
        // scaled between 0.45 and 1.0.
        for (int i = 0; i < cords.length; i++) cords[i] *= 0.45f + 0.55f * quiver[i];
        Synth.mixIn(a, Synth.normalize(cords, 1f), 0, 0.9);
        // blow rises from 0.12 to 1.0 with power 2.4 up to vowelEnd, then falls at 80 per second.
        Synth.Curve blow = t -> t < vowelEnd
                ? 0.12 + 0.88 * Math.pow(t / vowelEnd, 2.4) : Math.exp(-(t - vowelEnd) * 80);
        Synth.mixIn(a, Synth.normalize(Synth.stateVariableFilter(
                Synth.modulatedNoise(rng, dur, blow), 0,
                t -> 300 + 1100 * Math.pow(Math.min(1.0, t / vowelEnd), 2), 0.7), 1f), 0, 0.7);
        // The band centre is modulated by ±30% through a sine whose phase 1.5t + 1.2t² gives a
        // rate of 1.5 + 2.4t Hz. That rate rises from 1.5 to 8.7 Hz by vowelEnd.
        Synth.mixIn(a, Synth.normalize(Synth.stateVariableFilter(
                Synth.modulatedNoise(rng, dur, blow), 2,
                t -> (240 + 600 * Math.pow(Math.min(1.0, t / vowelEnd), 2))
                        * (1 + 0.3 * Math.sin(2 * Math.PI * (1.5 * t + 1.2 * t * t))), 1.3), 1f), 0, 0.4);
        float[] edges = Resonance.resonate(Synth.modulatedNoise(rng, dur, shape), 90.0);
        Synth.mixIn(a, Synth.normalize(edges, 1f), 0, 0.5);
        Synth.saturate(Synth.normalize(a, 1f), 2.4);
        // The 0.09 s rising burst is placed at vowelEnd − 0.09, so it ends exactly when the
        // closing layers begin.
        Synth.mixIn(a, Synth.normalize(Synth.stateVariableFilter(
                Synth.modulatedNoise(rng, 0.09, t -> Math.pow(t / 0.09, 2)), 0, t -> 800 + 5000 * t / 0.09, 0.8), 1f),
                vowelEnd - 0.09, 0.5);
        float[] seal = buildResonance(rng, 1.5, 36, 1.1);
        Synth.mixIn(a, seal, vowelEnd, 1.0);
        Synth.mixIn(a, Resonance.resonate(0.9, 32, 0.7, 5.0, 2.2), vowelEnd + 0.01, 0.5);
        Synth.mixIn(a, Synth.normalize(Resonance.resonate(rng, dur - vowelEnd, 110.0, 0.05, 1.3, 1.6), 1f),
                vowelEnd + 0.03, 0.45);
        // The first 0.6 s of seal drives the two closing resonances, which are also placed at
        // vowelEnd.
        float[] residue = Resonance.resonate(rng, Synth.truncate(seal, 0.6),
                new double[]{0.45, 1.00}, new double[]{0.28, 0.15}, new double[]{1100, 600});
        Synth.mixIn(a, residue, vowelEnd, 1.0);
        Synth.fadeOut(a, 0.6);
        return Synth.fadeInOut(Synth.reverb(a, 1.6, 1.8, 0.18, 0.6), 30, 250);
    }

    // ===================== PERCUSIÓN =====================
    /** Percusión: ruido que crece hasta {@code strike} y se corta con una pegada final. */
    static float[] buildDrumTone(Random rng) {
        double dur = 5.8, strike = 5.55, clack = 0.10;
        float[] a = Synth.silence(dur);
        float[] dead = Synth.brownNoise(rng, dur, 5);
        float[] rim = Synth.brownNoise(rng, dur, 21);
        // level rises from 0.10 to 1.0 at strike with power 1.8. Halfway, at 2.775 s, it is 0.10 +
        // 0.90·0.287 ≈ 0.36.
        Synth.Curve level = t -> 0.10 + 0.90 * Math.pow(Math.min(1.0, t / strike), 1.8);
        // The sheen level does the reverse of level, falling from 0.8 at t = 0 to 0.2 at strike.
        float[] sheen = Synth.stateVariableFilter(
                Synth.modulatedNoise(rng, dur, t -> (1.0 - Math.min(1.0, t / strike)) * 0.6 + 0.2),
                2, t -> 5200, 1.5);
        Synth.mixIn(a, Synth.normalize(sheen, 1f), 0, 0.20);
        // dead and rim share dur with this render, so index i stays aligned. rim only affects the
        // sound in proportion to t / strike.
        float[] head = Synth.stateVariableFilter(Synth.render(dur,
                (t, i) -> Synth.randomSample(rng) * level.at(t) * (0.60 + 0.40 * dead[i])
                        * (0.75 + 0.25 * rim[i] * Math.min(1.0, t / strike))),
                0, t -> 600 + 3200 * level.at(t), 0.7);
        Synth.mixIn(a, Synth.normalize(head, 1f), 0, 1.0);
        float[] lobe = Resonance.resonate(Synth.render(dur,
                (t, i) -> Synth.randomSample(rng) * Math.pow(level.at(t), 1.4) * (0.7 + 0.3 * dead[i])), 75.0);
        Synth.mixIn(a, Synth.normalize(lobe, 1f), 0, 1.0);
        float[] hit = Synth.applyEnvelope(
                Synth.bandPass(Synth.crackle(rng, dur, t -> 80 + 1800 * Math.pow(Math.min(1.0, t / strike), 2.0), 1.8e-3), 1300, 0.7),
                t -> level.at(t));
        Synth.mixIn(a, Synth.normalize(hit, 1f), 0, 0.30);
        Synth.saturate(Synth.normalize(a, 1f), 1.7);
        // The final envelope fades in over 0.6 s and holds until strike − clack = 5.45 s. It drops
        // to 0.05 by strike, then reaches 0 at 5.60 s, leaving the last 0.2 s silent.
        Synth.applyEnvelope(a, t -> Synth.smoothstep(t / 0.6) * (t < strike - clack ? 1.0
                : t < strike ? 1.0 - 0.95 * Synth.smoothstep((t - (strike - clack)) / clack)
                : 0.05 * Math.max(0, 1.0 - (t - strike) / 0.05)));
        return Synth.fadeInOut(a, 0, 20);
    }

    // ===================== CORNO FRANCÉS =====================
    /** Corno francés: dos capas resonantes desfasadas, resonadores y formantes fijos. */
    static float[] buildHornTone(Random rng) {
        double dur = 3.0;
        float[] a = Synth.silence(dur);
        // The second layer starts 0.11 s later at a woodFreq of 52 instead of 48.
        float[] first = buildResonance(rng, 1.1, 48, 1.4);
        Synth.mixIn(a, first, 0, 1.0);
        float[] air = buildResonance(rng, 0.9, 52, 1.2);
        Synth.mixIn(a, air, 0.11, 0.8);
        Synth.mixIn(a, Synth.normalize(Resonance.resonate(rng, dur, 7, 0.10, 2.2, 420.0), 1f), 0, 0.45);
        Synth.mixIn(a, Synth.normalize(Resonance.resonate(rng, dur, 140.0, 0.05, 1.4, 2.0), 1f), 0.02, 0.45);
        // The first 0.5 s of the first layer drives two fixed formants.
        float[] horn = Resonance.resonate(rng, Synth.truncate(first, 0.5),
                new double[]{0.60, 1.30}, new double[]{0.30, 0.16}, new double[]{1100, 600});
        Synth.mixIn(a, horn, 0, 1.0);
        Synth.fadeOut(a, 0.8);
        return Synth.fadeInOut(Synth.reverb(a, 2.2, 2.6, 0.25, 1.0), 0, 300);
    }

    // ===================== ÓRGANO =====================
    /** Órgano: nota base, segunda capa desde {@code up} y resonadores largos con formantes fijos. */
    static float[] buildOrganTone(Random rng) {
        // up = 0.9 s is when the second group of layers enters. Several offsets below are written
        // relative to it.
        double dur = 8.0, up = 0.9;
        float[] a = Synth.silence(dur);
        float[] bass = buildResonance(rng, 1.4, 40, 1.4);
        Synth.mixIn(a, bass, 0, 0.75);
        Synth.mixIn(a, Synth.normalize(Resonance.resonate(rng, 2.0), 1f), up, 0.85);
        float[] harm = buildResonance(rng, 2.0, 32, 0.9);
        Synth.mixIn(a, harm, up, 1.0);
        Synth.mixIn(a, Synth.normalize(Resonance.resonate(rng, 4.0,
                t -> Synth.smoothstep(t / 0.08) * Math.exp(-t * 0.8), 3800.0, 300.0, 0.9, 9.0), 1f), up + 0.03, 0.5);
        Synth.saturate(Synth.normalize(a, 1f), 1.3);
        Synth.mixIn(a, Resonance.resonate(1.4, 30, 0.8, 3.6, 2.4), up + 0.01, 0.6);
        // This layer starts at 0.005 s, under the base note, unlike the resonance mixed at up +
        // 0.01.
        Synth.mixIn(a, Resonance.resonate(0.8, 38, 0.5, 6.0, 2.0), 0.005, 0.35);
        float[] slow = Synth.normalize(Resonance.resonate(rng, dur, 14, up + 0.4, 6.5, 260.0), 1f);
        Synth.mixIn(a, slow, 0, 0.40);
        float[] fast = Synth.normalize(Resonance.resonate(rng, dur, 110.0, up + 0.1, 0.45, 1.4), 1f);
        Synth.mixIn(a, fast, 0, 0.60);
        float[] hole = Synth.normalize(Resonance.resonate(rng, dur, 150, up + 0.8, 6.8, 3, 1.0, 0.5, 7.0, 0.8), 1f);
        Synth.mixIn(a, hole, 0, 0.35);
        // The full first second of harm drives three fixed formants. They are mixed at up because
        // harm itself starts there.
        float[] pipe = Resonance.resonate(rng, Synth.truncate(harm, 1.0),
                new double[]{0.70, 1.60, 2.7}, new double[]{0.36, 0.24, 0.14}, new double[]{900, 560, 360});
        Synth.mixIn(a, pipe, up, 1.0);
        Synth.fadeOut(a, 1.5);
        return Synth.fadeInOut(Synth.reverb(a, 2.4, 3.4, 0.24, 1.4), 0, 400);
    }

    // ===================== ARPA =====================
    /** Arpa: pulsación de ruido filtrado, resonancia de cuerdas y capa resonante breve. */
    static float[] buildHarpTone(Random rng) {
        double dur = 1.6;
        float[] a = Synth.silence(dur);
        // pluck ramps to 1 over 0.06 s, holds until 0.08 s, and then decays at 3.2 per second. At
        // 1.6 s it is about exp(-4.86) ≈ 0.008.
        Synth.Curve pluck = t -> Math.min(1.0, t / 0.06) * Math.exp(-Math.max(0, t - 0.08) * 3.2);
        // The band centre opens from 500 to 3100 over the first 0.35 s. A fixed 900 layer follows
        // the same pluck envelope.
        Synth.mixIn(a, Synth.normalize(Synth.stateVariableFilter(
                Synth.modulatedNoise(rng, dur, pluck), 2, t -> 500 + 2600 * Math.min(1.0, t / 0.35), 1.1), 1f), 0, 0.80);
        Synth.mixIn(a, Synth.normalize(Synth.stateVariableFilter(
                Synth.modulatedNoise(rng, dur, pluck), 0, t -> 900, 0.7), 1f), 0, 0.60);
        float[] cord = Synth.normalize(Resonance.resonate(rng, 0.7, 34.0, t -> Synth.attackDecay(t, 0.02, 4.0), new double[]{80, 135, 210, 320}), 1f);
        Synth.mixIn(a, cord, 0, 0.45);
        float[] touch = buildResonance(rng, 0.9, 46, 0.4);
        Synth.mixIn(a, touch, 0.01, 0.80);
        Synth.saturate(Synth.normalize(a, 1f), 1.5);
        Synth.mixIn(a, Resonance.resonate(0.5, 42, 0.5, 8.0, 2.0), 0.012, 0.45);
        Synth.fadeOut(a, 0.4);
        return Synth.fadeInOut(Synth.reverb(a, 1.3, 1.2, 0.14, 0.4), 0, 150);
    }
}
