/*
 * Sets per-instrument event parameters in the shared SoundParams arrays, indexed by Instrument
 * ordinal, and synthesizes short effect samples by layering bells, chirps, ringing and noise.
 * configureEvents writes defaults through setEventParams before overriding gain scales and setting
 * queued and ducking flags, so that order has to stay. generateChime and generateBlip share
 * synthesizePluck, which renders tones sample by sample and then applies reverb and a fade.
 */
package org.example.audio;

import java.util.Random;

final class SoundEffects {
    private SoundEffects() {
    }

    static void configureEvents() {
        setEventParams(SoundParams.Instrument.AMMO_TICK, 0.05f, 2, 0.00f, 30f);
        setEventParams(SoundParams.Instrument.KILL_CONFIRM, 0.04f, 2, 0.10f, 40f);
        setEventParams(SoundParams.Instrument.KILL_CONFIRM_HEAD, 0.04f, 2, 0.10f, 40f);
        setEventParams(SoundParams.Instrument.PING_CALL, 0.25f, 3, 0.0f, 120f);
        setEventParams(SoundParams.Instrument.PING_MARK, 0.10f, 2, 0.00f, 60f);
        setEventParams(SoundParams.Instrument.ALERT, 1.0f, 1, 0, 60f);
        // These overrides replace the gainScales that setEventParams just set equal to masterGain.
        // For example, AMMO_TICK drops from 0.05 to 0.040 while its volume stays at 0.05. Placed
        // above the setEventParams calls, they would be overwritten.
        SoundParams.gainScales[SoundParams.Instrument.AMMO_TICK.ordinal()] = 0.040f;
        SoundParams.gainScales[SoundParams.Instrument.KILL_CONFIRM.ordinal()] = 0.020f;
        SoundParams.gainScales[SoundParams.Instrument.KILL_CONFIRM_HEAD.ordinal()] = 0.020f;

        for (SoundParams.Instrument i : new SoundParams.Instrument[]{
                SoundParams.Instrument.PING_MARK, SoundParams.Instrument.ALERT}) {
            SoundParams.queued[i.ordinal()] = true;
        }
        SoundParams.ducks[SoundParams.Instrument.PING_CALL.ordinal()] = true;
    }

    /**
     * Writes one instrument's settings at its ordinal: masterGain goes to both volumes and
     * gainScales, and maxVoices is stored in priorities.
     */
    private static void setEventParams(
            SoundParams.Instrument instrument,
            float masterGain,
            int maxVoices,
            float pitchJitter,
            float maxDistance
    ) {
        int i = instrument.ordinal();
        SoundParams.volumes[i] = masterGain;
        SoundParams.gainScales[i] = masterGain;
        SoundParams.priorities[i] = maxVoices;
        SoundParams.pitchJitters[i] = pitchJitter;
        SoundParams.maxDistances[i] = maxDistance;
    }

    static float[] generateThud(Random r) {
        double seconds = 0.090;
        float[] out = Synth.silence(seconds);

        float[] pop = Synth.normalize(Synth.addResonance(Synth.bell(r, 0.0003, 12000, 1.0), 0.03,
                new double[]{2870, 4410, 6230},
                new double[]{0.008, 0.006, 0.005},
                new double[]{1.0, 0.7, 0.4}), 1.0f);

        float[] flesh = Synth.normalize(Synth.addResonance(Synth.bell(r, 0.0009, 4000, 0.6), 0.06,
                new double[]{540, 1180, 1960},
                new double[]{0.030, 0.020, 0.014},
                new double[]{1.0, 0.55, 0.3}), 1.0f);

        Synth.mixIn(out, pop, 0.0, 0.7);
        // The lower, longer flesh resonance enters 11 ms after the bright pop and at full gain.
        Synth.mixIn(out, flesh, 0.011, 1.0);
        return Synth.fadeInOut(out, 0.0, 12);
    }

    static float[] generateRumble(Random r) {
        double seconds = 0.32;
        float[] out = Synth.silence(seconds);

        float[] cavity = Synth.normalize(Resonance.ringing(r, 0.55, 0.55), 1.0f);
        Synth.mixIn(out, cavity, 0.000, 0.90);

        float[] growl = Synth.chirp(0.200, 64, 0.40, 18);
        growl = Synth.normalize(growl, 1.0f);
        Synth.mixIn(out, growl, 0.002, 0.80);

        Synth.mixIn(out, Synth.normalize(Synth.addResonance(Synth.bell(r, 0.0006, 8000, 1.0), 0.2,
                new double[]{1480, 2310, 3350},
                new double[]{0.070, 0.050, 0.035},
                new double[]{1.0, 0.6, 0.4}), 1.0f), 0.012, 0.35);
        Synth.saturate(Synth.normalize(out, 1.0f), 1.7);
        return Synth.fadeInOut(Synth.reverb(out, 0.50, 0.30, 0.08, 0.05), 0.0, 25);
    }

    static float[] generateClick(Random r) {
        double seconds = 0.600;
        float[] out = Synth.silence(seconds);

        float[] cavity = Synth.normalize(Resonance.ringing(r, 0.50, 0.65), 1.0f);
        Synth.mixIn(out, cavity, 0.000, 0.85);

        float[] snap = Synth.normalize(Synth.chirp(0.240, 58, 0.45, 15), 1.0f);
        Synth.mixIn(out, snap, 0.002, 0.90);

        double[][] partials = Synth.doubleVoices(
                new double[]{1320, 2640, 3510, 4920},
                new double[]{0.350, 0.220, 0.160, 0.100},
                new double[]{1.0, 0.60, 0.45, 0.30},
                new double[]{2.5, 4.0, 6.0, 8.0});
        float[] click = Synth.normalize(Synth.addResonance(Synth.bell(r, 0.0005, 11000, 1.0), 0.5,
                partials[0], partials[1], partials[2]), 1.0f);

        Synth.mixIn(out, click, 0.006, 0.55);
        Synth.saturate(Synth.normalize(out, 1.0f), 1.6);
        return Synth.fadeInOut(Synth.reverb(out, 0.70, 0.50, 0.12, 0.10), 0.0, 40);
    }

    static float[] generateChime(Random r) {
        return synthesizePluck(0.700, 988, 1480, 0.070);
    }

    static float[] generateBlip(Random r) {
        return synthesizePluck(0.550, 1318, 0, 0);
    }

    /**
     * A second tone at f1 is added only when f1 is positive, starting delay seconds in, with its
     * own time restarted at zero and a level of 0.85. Blip passes f1 = 0 and stays a single tone;
     * chime adds 1480 Hz 70 ms after 988 Hz.
     */
    private static float[] synthesizePluck(double seconds, double f0, double f1, double delay) {
        float[] out = Synth.render(seconds, (t, i) -> {
            double v = pluckSample(t, f0);
            if (f1 > 0 && t >= delay) {
                v += 0.85 * pluckSample(t - delay, f1);
            }
            return v;
        });
        Synth.normalize(out, 0.9f);
        return Synth.fadeInOut(Synth.reverb(out, 0.50, 0.25, 0.10, 0.05), 1.0, 30);
    }

    private static double pluckSample(double t, double f) {
        // The attack ramps linearly over 4 ms (0.5 at t = 0.002), and the body decays to about
        // 0.47 by t = 0.1. The 2nd and slightly sharp 3.01 partials (2973.88 Hz for f = 988) fade
        // faster on their own decays.
        double attack = Math.min(1.0, t / 0.0040);
        double body = Math.exp(-t * 7.5);
        return attack * body * (Math.sin(2 * Math.PI * f * t)
                + 0.22 * Math.sin(2 * Math.PI * f * 2.0 * t) * Math.exp(-t * 14.0)
                + 0.08 * Math.sin(2 * Math.PI * f * 3.01 * t) * Math.exp(-t * 22.0));
    }

    static float[] generateWind(Random r) {
        double seconds = 1.1;
        float[] out = Synth.silence(seconds);

        float[] rush = NoiseSource.filteredNoise(r, 0.80, 66, 0.6);
        Synth.mixIn(out, rush, 0.00, 0.8);

        float[] close = NoiseSource.filteredNoise(r, 0.90, 58, 0.7);
        Synth.mixIn(out, close, 0.19, 1.0);

        // Metal at pitch 1.15 (lowest partial 943 Hz) enters 10 ms after the close noise layer.
        float[] contact = Synth.normalize(SampleBank.generateMetal(r, 0.7, 1.15), 1.0f);
        Synth.mixIn(out, contact, 0.20, 0.35);

        Synth.saturate(Synth.normalize(out, 1.0f), 1.8);
        return Synth.fadeInOut(Synth.reverb(out, 1.1, 1.2, 0.20, 0.3), 0.0, 150);
    }
}
