/*
 * Measures a mono float signal sampled at the effects rate. analyze sums energy and peak, filters
 * copies through Synth's low and high passes to get band energy shares, slides a 400 ms window for
 * momentary loudness, and reads quiet share and attack time from an RMS envelope built by
 * envelope. It then finds sudden drops to silence with clickEvents. The results go into one
 * Metrics record, and toDb turns levels into decibels for every step.
 */
package org.example.audio;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Measures a rendered effect: level, loudness, crest, band shares, attack and hard cuts. */
final class Analysis {

    /**
     * MS is samples per analysis millisecond: 44100 / 1000 truncates to 44, so each envelope and
     * click step is 44 samples.
     */
    private static final int RATE = Effects.RATE, MS = RATE / 1000;

    private Analysis() { }

    /** A place where the signal drops to silence at once, and the level it dropped from. */
    record ClickEvent(double time, double level) {
        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%.3f", time);
        }
    }

    /** The measures of one signal. {@code bandShares} holds the energy below 60 Hz, 60-150 Hz and above. */
    record Metrics(double durationSeconds, double peakDb, double lufs, double crestDb, double[] bandShares,
                   double quietShare, double brightness, double hp200Share, double attackSeconds, ClickEvent[] clicks) {

        static String csvHeader() {
            return "hard_cuts";
        }

        int hardCuts() {
            return clicks.length;
        }

        /** A one-line summary for a plot's subtitle. */
        String waveform() {
            return String.format(Locale.ROOT, "%.2f s, peak %.1f dBFS, %.1f LUFS-M, crest %.1f dB, attack %.0f ms, %d hard cuts",
                    durationSeconds, peakDb, lufs, crestDb, attackSeconds * 1000, clicks.length);
        }
    }

    static double toDb(double linear) {
        // The 1e-9 floor keeps silence finite, at -180 dB.
        return 20 * Math.log10(Math.max(1e-9, Math.abs(linear)));
    }

    static Metrics analyze(float[] sig) {
        // The tiny starting energy keeps every ratio below finite on silent or empty input.
        double energy = 1e-20, peak = 0;
        for (float x : sig) {
            energy += x * x;
            peak = Math.max(peak, Math.abs(x));
        }
        double e60 = energy(Synth.lowPass(sig.clone(), 60, 0.7)), e150 = energy(Synth.lowPass(sig.clone(), 150, 0.7));
        double hp200 = energy(Synth.highPass(sig.clone(), 200, 0.7));
        // Shares come from differences of low-pass energies. With energy 10, e60 4 and e150 7,
        // this gives low 0.4, mid 0.3, and 0.3 above 150 Hz.
        double low = Math.min(1, e60 / energy), mid = Math.clamp(e150 / energy - low, 0, 1);
        // Momentary loudness: the loudest 400 ms window.
        int win = (int) (0.4 * RATE);
        double loudest = 0, sum = 0;
        // A running sum of squares over the last 17640 samples. The first windows divide by the
        // samples seen so far, not by the full window.
        for (int i = 0; i < sig.length; i++) {
            sum += sig[i] * sig[i];
            if (i >= win) sum -= sig[i - win] * sig[i - win];
            loudest = Math.max(loudest, sum / Math.min(win, i + 1));
        }
        double[] env = envelope(sig, 0.010);
        double envPeak = 0;
        for (double v : env) envPeak = Math.max(envPeak, v);
        int quiet = 0, attack = -1;
        for (int i = 0; i < env.length; i++) {
            if (env[i] < 0.25 * envPeak) quiet++;
            if (attack < 0 && env[i] >= 0.9 * envPeak) attack = i;
        }
        double rms = Math.sqrt(energy / Math.max(1, sig.length));
        // Loudness is -0.691 + 10·log10 of the loudest mean square. Brightness is the percent of
        // energy above 150 Hz, and hp200Share is a dB ratio.
        return new Metrics(sig.length / (double) RATE, toDb(peak), -0.691 + 10 * Math.log10(Math.max(1e-20, loudest)),
                toDb(peak) - toDb(rms), new double[]{low, mid, Math.max(0, 1 - low - mid)},
                env.length == 0 ? 0 : quiet / (double) env.length, 100 * Math.max(0, 1 - e150 / energy),
                10 * Math.log10(Math.max(1e-20, hp200 / energy)), Math.max(0, attack) / 1000.0, clickEvents(sig));
    }

    private static double energy(float[] sig) {
        double e = 0;
        for (float x : sig) e += x * x;
        return e;
    }

    /** RMS over a window of {@code seconds} around each millisecond. */
    static double[] envelope(float[] sig, double seconds) {
        // A trailing partial millisecond is dropped. A 10 ms window gives half = 220 samples.
        int n = sig.length / MS, half = Math.max(1, (int) (seconds * RATE / 2));
        double[] prefix = new double[sig.length + 1];
        // Prefix sums make each window's energy a single subtraction.
        for (int i = 0; i < sig.length; i++) prefix[i + 1] = prefix[i] + sig[i] * sig[i];
        double[] env = new double[n];
        for (int k = 0; k < n; k++) {
            int c = k * MS, a = Math.max(0, c - half), b = Math.min(sig.length, c + half);
            env[k] = Math.sqrt((prefix[b] - prefix[a]) / Math.max(1, b - a));
        }
        return env;
    }

    /** Hard cuts: a millisecond at -40 dBFS or louder followed at once by two at least 40 dB quieter. */
    static ClickEvent[] clickEvents(float[] sig) {
        int n = sig.length / MS;
        double[] rms = new double[n];
        for (int k = 0; k < n; k++) {
            double s = 0;
            for (int i = k * MS; i < (k + 1) * MS; i++) s += sig[i] * sig[i];
            rms[k] = Math.sqrt(s / MS);
        }
        List<ClickEvent> cuts = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            if (rms[k] < 0.01) continue;
            // Both following steps must fall below 1 % of this one. For example, 0.1 then 0.0005
            // and 0.0008 records a cut at (k+1) ms from -20 dB.
            if (k + 2 < n && Math.max(rms[k + 1], rms[k + 2]) < rms[k] * 0.01) {
                cuts.add(new ClickEvent((k + 1) / 1000.0, toDb(rms[k])));
            }
        }
        return cuts.toArray(new ClickEvent[0]);
    }
}
