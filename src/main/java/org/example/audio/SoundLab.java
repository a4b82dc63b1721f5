/*
 * Renders a catalogue of synthesized sound effects to files and reports on them. It also renders
 * held sounds and engine scenarios through the offline mixer, and can time synthesis. main parses
 * the arguments and runs the benchmark first, then the catalogue, then the scenarios. In the
 * catalogue path, NoiseSource.render fills a float array per effect, indexed by enum ordinal.
 * Analysis.analyze turns each array into metrics, and writeWav, Plots, metrics.csv and the console
 * table consume those metrics. EngineReport synthesizes every effect once and shares that array
 * among its scenarios, each of which owns a fresh Effects mixer and appends to one report buffer.
 */
package org.example.audio;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.stream.IntStream;

/**
 * Renders the effect catalogue offline: WAV files, PNG plots, metrics.csv and printed metrics,
 * held sounds through the offline mixer, and optionally the mixer engine scenarios and a
 * synthesis benchmark.
 *
 * <pre>
 *   SoundLab &lt;outDir&gt; [FX ...] [--no-png] [--engine] [--engine-only] [--bench [seq|par]]
 * </pre>
 */
public final class SoundLab {

    private SoundLab() { }

    /**
     * Flags may appear in any order; the first argument that is not a flag becomes the output
     * directory and every later one becomes an effect filter. For example "out rain --bench seq"
     * gives out as directory, filters [rain] and a sequential cold benchmark.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path out = null;
        List<String> filters = new ArrayList<>();
        boolean png = true;
        boolean engine = false;
        boolean engineOnly = false;
        boolean bench = false;
        // Parallel is the default, so a bare "--bench" times the cold render in parallel mode.
        boolean benchPar = true;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            switch (a) {
                case "--no-png" -> png = false;
                case "--engine" -> engine = true;
                case "--engine-only" -> { engine = engineOnly = true; }
                case "--bench" -> {
                    bench = true;
                    // The next argument is consumed only when it is exactly "seq" or "par"; in
                    // "--bench out" the word out is still parsed as the directory.
                    if (i + 1 < args.length && (args[i + 1].equals("seq") || args[i + 1].equals("par"))) {
                        benchPar = args[++i].equals("par");
                    }
                }
                default -> {
                    if (out == null) out = Path.of(a); else filters.add(a);
                }
            }
        }
        // The benchmark runs before the directory check, so "--bench" alone is a complete run that
        // prints timings; usage is printed only when there is neither a directory nor a benchmark.
        if (bench) bench(benchPar);
        if (out == null) {
            if (!bench) {
                System.out.println("usage: SoundLab <outDir> [FX ...] [--no-png] [--engine] [--engine-only] [--bench [seq|par]]");
            }
            return;
        }
        Files.createDirectories(out);
        // With --engine-only the directory is still created but the catalogue is skipped.
        if (!engineOnly) renderAll(out, parseEffects(filters), png);
        if (engine) EngineReport.run(out.resolve("engine"));
    }

    /**
     * Matching ignores case, and a trailing '*' turns a filter into a prefix match: "super*"
     * selects every constant whose name starts with SUPER. No filters selects all constants. A
     * constant hit by several filters is kept once. Unknown filters are only reported, so a list
     * of unknown names yields an empty selection.
     */
    private static List<Effects.SoundEvent> parseEffects(List<String> filters) {
        List<Effects.SoundEvent> all = Arrays.asList(Effects.SoundEvent.values());
        if (filters.isEmpty()) return all;
        List<Effects.SoundEvent> picked = new ArrayList<>();
        for (String f : filters) {
            String up = f.toUpperCase(Locale.ROOT);
            boolean matched = false;
            for (Effects.SoundEvent e : all) {
                if (up.endsWith("*") ? e.name().startsWith(up.substring(0, up.length() - 1))
                                     : e.name().equals(up)) {
                    if (!picked.contains(e)) picked.add(e);
                    matched = true;
                }
            }
            if (!matched) System.out.println("unknown effect: " + f);
        }
        // A null comparator sorts by the enum's natural order, so the output order follows
        // declaration order, not the order of the filters.
        picked.sort(null);
        return picked;
    }

    private static void renderAll(Path out, List<Effects.SoundEvent> set, boolean png) throws IOException {
        long t0 = System.nanoTime();
        // Slots are indexed by ordinal over all constants, so only selected effects get an array
        // and the rest stay null. The parallel tasks write distinct slots.
        float[][] fx = new float[Effects.SoundEvent.values().length][];
        set.parallelStream().forEach(e -> fx[e.ordinal()] = NoiseSource.render(e));
        System.out.printf(Locale.ROOT, "rendered %d effects in %d ms%n", set.size(),
                (System.nanoTime() - t0) / 1_000_000);

        Analysis.Metrics[] m = new Analysis.Metrics[fx.length];
        // Each task touches only its own effect's slots and files, so no locking is needed.
        // Because a lambda cannot throw a checked IOException, it is rethrown wrapped in a
        // RuntimeException.
        IntStream.range(0, set.size()).parallel().forEach(i -> {
            Effects.SoundEvent e = set.get(i);
            float[] sig = fx[e.ordinal()];
            m[e.ordinal()] = Analysis.analyze(sig);
            try {
                writeWav(out.resolve(e.name() + ".wav"), new float[][]{sig});
                // The markers are copied because loopMarkers returns an immutable List.of.
                List<Plots.Marker> marks = new ArrayList<>(loopMarkers(e));
                for (Analysis.ClickEvent c : m[e.ordinal()].clicks()) {
                    marks.add(new Plots.Marker(c.time(),
                            String.format(Locale.ROOT, "hard cut at %.0f dBFS", c.level())));
                }
                if (png) Plots.draw(out.resolve(e.name() + ".png"), describe(e),
                        m[e.ordinal()].waveform(), sig, marks);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        });

        StringBuilder csv = new StringBuilder("fx,has_recipe,loop_start_s,loop_end_s,loop_tail,"
                + ((Analysis.Metrics) null).csvHeader() + "\n");
        // One row per selected effect, in sorted order. The three loop columns stay empty when
        // loopInfo is null; start and end have four decimals.
        for (Effects.SoundEvent e : set) {
            NoiseSource.LoopInfo loop = NoiseSource.loopInfo(e);
            csv.append(e.name()).append(',').append(NoiseSource.hasRecipe(e)).append(',')
               .append(loop == null ? "" : String.format(Locale.ROOT, "%.4f", loop.start())).append(',')
               .append(loop == null ? "" : String.format(Locale.ROOT, "%.4f", loop.end())).append(',')
               .append(loop == null ? "" : String.valueOf(loop.tail())).append(',')
               .append(m[e.ordinal()].hardCuts()).append('\n');
        }
        Files.writeString(out.resolve("metrics.csv"), csv);

        if (png) {
            List<Plots.Row> rows = new ArrayList<>();
            for (Effects.SoundEvent e : set) {
                Analysis.Metrics x = m[e.ordinal()];
                // The "<150 Hz" figure adds the first two band shares and scales them to percent;
                // 0.12 and 0.30 print as 42%.
                rows.add(new Plots.Row(e.name(), String.format(Locale.ROOT,
                        "%.2f s   %.1f LUFS-M   crest %.0f dB   <150 Hz %.0f%%",
                        x.durationSeconds(), x.lufs(), x.crestDb(),
                        (x.bandShares()[0] + x.bandShares()[1]) * 100), fx[e.ordinal()]));
            }
            Plots.contactSheet(out.resolve("contact.png"), "Cragnarok sound catalogue ("
                    + set.size() + " effects)", rows);
        }

        // Each header width matches the matching field in the row format below, so the columns
        // line up. The attack column is printed in milliseconds.
        System.out.println(String.format(Locale.ROOT,
                "%-18s %6s %8s %8s %7s %6s %6s %7s %7s %7s  %s",
                "fx", "len s", "peak dB", "LUFS-M", "crest", "<60%", "<25%", ">150Hz", "HP200-", "attack", "hard cuts (s)"));
        for (Effects.SoundEvent e : set) {
            Analysis.Metrics x = m[e.ordinal()];
            StringBuilder c = new StringBuilder();
            for (Analysis.ClickEvent ce : x.clicks()) c.append(ce).append(' ');
            System.out.println(String.format(Locale.ROOT,
                    "%-18s %6.2f %8.1f %8.1f %7.1f %6.1f %6.1f %7.1f %7.1f %5.0fms  %s",
                    e.name(), x.durationSeconds(), x.peakDb(), x.lufs(), x.crestDb(),
                    x.bandShares()[0] * 100, x.quietShare() * 100, x.brightness(),
                    x.hp200Share(), x.attackSeconds() * 1000, c.toString().trim()));
        }

        // The held-sound renders reuse the fx arrays synthesized above instead of rendering the
        // effects again.
        renderLoops(out, set, fx, png);

        // The elapsed time counts from t0, so it covers synthesis, analysis, file writing and the
        // loop renders.
        System.out.printf(Locale.ROOT, "wrote %s (wav%s, metrics.csv%s) in %d ms%n",
                out.toAbsolutePath(), png ? ", png" : "", png ? ", contact.png" : "",
                (System.nanoTime() - t0) / 1_000_000);
    }

    /**
     * Renders every held effect the way the mixer plays it, through a real {@code Effects}
     * instance: build-up, three loop cycles, a stop in the middle of the third cycle, release
     * tail. Reports the level during each seam's crossfade (10 ms envelope against the
     * surrounding median), the high-passed click score, and any hard cuts.
     */
    private static void renderLoops(Path out, List<Effects.SoundEvent> set,
                                    float[][] fx, boolean png) throws IOException {
        // Only effects with loop info are held; if there are none, the method returns before
        // creating the loops directory.
        List<Effects.SoundEvent> held = new ArrayList<>();
        for (Effects.SoundEvent e : set) if (NoiseSource.loopInfo(e) != null) held.add(e);
        if (held.isEmpty()) return;
        Path dir = out.resolve("loops");
        Files.createDirectories(dir);
        StringBuilder report = new StringBuilder("""
                Held sounds through the offline mixer: build-up, 3 loop cycles, stop, release tail (master 0.6).
                Per seam: 10 ms level during the crossfade vs the surrounding median, and the max HF click score in it;
                'steady' is the same measure on a stretch in the middle of a cycle (the natural variation).
                """);
        System.out.println();
        for (Effects.SoundEvent e : held) {
            // A fresh mixer for each effect keeps voices from the previous effect out of this
            // render.
            Effects g = Effects.create(fx);
            g.setMaster(0.6f, 1f, 1f);
            Voice v = g.hold(e, 1f, 1f);
            if (v == null) continue;
            // Effective playback rate: sample-time positions are divided by it to get output time.
            // At rate 0.5, a loop end at 2.0 s of sample is reached after 4.0 s of output.
            double rate = v.pitch * v.attack;
            // loopStart and loopEnd are sample indices at 44.1 kHz, converted here to seconds of
            // the source sample.
            double segStart = v.loopStart / 44_100.0, segEnd = v.loopEnd / 44_100.0;
            double xfade = v.loopLength / 44_100.0;
            // Output seconds per loop pass. With segStart 1.0, segEnd 3.0 and rate 1, one cycle
            // lasts 2.0 s.
            double cycle = (segEnd - segStart) / rate;
            double seamA = (segEnd - xfade) / rate;          // start of the first crossfade
            // Continuing the example with a 50 ms crossfade: seamA is 2.95 s and stopAt is 2.95 +
            // 5.0 = 7.95 s.
            double stopAt = seamA + 2.5 * cycle;             // loop cycle 3, mid-sustain
            // Buffer length is the stop time, plus the part of the sample after the loop end
            // played at the same rate, plus 0.4 s of margin. With a 4.0 s sample in the example
            // above this gives (7.95 + 1.0 + 0.4) × 44100 = 412335 frames.
            int total = (int) ((stopAt + (fx[e.ordinal()].length / 44_100.0 - segEnd) / rate + 0.4)
                    * 44_100);
            float[] l = new float[total], r = new float[total];
            int stopFrame = (int) (stopAt * 44_100);
            // render fills the arrays from index 0. The part after the stop is therefore rendered
            // into new buffers and copied in at stopFrame, so the stop lands exactly on that
            // frame.
            g.render(l, r, stopFrame);
            g.stop(v);
            float[] tl = new float[total - stopFrame], tr = new float[tl.length];
            g.render(tl, tr, tl.length);
            System.arraycopy(tl, 0, l, stopFrame, tl.length);
            System.arraycopy(tr, 0, r, stopFrame, tr.length);
            float[] mono = new float[l.length];
            for (int i = 0; i < mono.length; i++) mono[i] = (l[i] + r[i]) * 0.5f;
            float[] hf = EngineReport.hfClickScores(mono);

            List<Plots.Marker> marks = new ArrayList<>();
            StringBuilder line = new StringBuilder();
            // Seams follow one cycle apart. For each, a..b spans the crossfade in output time, the
            // median reference covers 0.3 s on either side, and the click score is searched 5 ms
            // beyond each end.
            for (int i = 0; i < 3; i++) {
                double a = seamA + i * cycle;
                double b = a + xfade / rate;
                marks.add(new Plots.Marker(a, "seam " + (i + 1)));
                line.append(String.format(Locale.ROOT, "%sseam %d @%.2fs %s click %.1f dB",
                        i == 0 ? "" : "; ", i + 1, a,
                        EngineReport.clickDeltaDb(mono, a, b, a - 0.3, b + 0.3),
                        EngineReport.peakDb(hf, a - 0.005, b + 0.005)));
            }
            // The steady reference starts half a cycle after the first seam and has the
            // crossfade's width, so it is measured like a seam but away from any seam.
            double steadyA = seamA + 0.5 * cycle;
            double steadyB = steadyA + xfade / rate;
            marks.add(new Plots.Marker(stopAt, "stop"));
            // The "ended after stop" field is the negation of isActive after the whole buffer,
            // including the tail, has been rendered.
            report.append(String.format(Locale.ROOT,
                    "%n%s: loop %.3f-%.3f s (%.3f s, xfade %.0f ms), pitch x%.3f, sample %.2f s, held %.2f s%n"
                  + "  %s%n  steady @%.2fs %s click %.1f dB; hard cuts: %s; ended after stop: %b%n",
                    e, segStart, segEnd, segEnd - segStart, xfade * 1000, rate,
                    fx[e.ordinal()].length / 44_100.0, stopAt, line,
                    steadyA, EngineReport.clickDeltaDb(mono, steadyA, steadyB, steadyA - 0.3, steadyB + 0.3),
                    EngineReport.peakDb(hf, steadyA - 0.005, steadyB + 0.005),
                    EngineReport.hardCuts(mono), !v.isActive()));

            writeWav(dir.resolve(e.name() + "_loop3.wav"), new float[][]{l, r});
            if (png) {
                Plots.draw(dir.resolve(e.name() + "_loop3.png"),
                        e.name() + ": build-up, 3 loop cycles, stop, release",
                        Analysis.analyze(mono).waveform(), new float[][]{l, r},
                        new String[]{"left", "right"}, mono, marks);
            }
        }
        Files.writeString(dir.resolve("loops.txt"), report);
        System.out.print(report);
    }

    /**
     * Builds the plot title from name and ordinal, adds a note when the effect has no recipe, and
     * adds the loop range when loop info exists.
     */
    private static String describe(Effects.SoundEvent e) {
        NoiseSource.LoopInfo loop = NoiseSource.loopInfo(e);
        return e.name() + " (#" + e.ordinal() + ")"
                + (NoiseSource.hasRecipe(e) ? "" : "  [no recipe: plays HIT]")
                + (loop == null ? "" : String.format(Locale.ROOT, "   loop %.2f-%.2f s",
                        loop.start(), loop.end()));
    }

    /**
     * Returns an immutable list that is empty when the effect has no loop, so callers copy it
     * before adding markers.
     */
    private static List<Plots.Marker> loopMarkers(Effects.SoundEvent e) {
        NoiseSource.LoopInfo loop = NoiseSource.loopInfo(e);
        if (loop == null) return List.of();
        return List.of(new Plots.Marker(loop.start(), "loop start"),
                       new Plots.Marker(loop.end(), "loop end / tail"));
    }

    /**
     * Writes 16-bit PCM at 44.1 kHz with the 44-byte RIFF header, interleaving the channels frame
     * by frame. Every channel is read up to the length of channels[0]. One second of mono gives
     * 88200 data bytes, a RIFF size of 88236 and a byte rate of 88200. The whole file is built in
     * memory before it is written.
     */
    static void writeWav(Path file, float[][] channels) throws IOException {
        int frames = channels[0].length, ch = channels.length, dataBytes = frames * ch * 2;
        ByteBuffer bb = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF size (file length minus 8), fmt chunk size 16, format 1 for
        // PCM, channel count, sample rate, byte rate, block align (bytes per frame) and 16 bits
        // per sample, then the data chunk size.
        bb.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVE".getBytes())
          .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) ch)
          .putInt(44_100).putInt(44_100 * ch * 2)
          .putShort((short) (ch * 2)).putShort((short) 16)
          .put("data".getBytes()).putInt(dataBytes);
        for (int i = 0; i < frames; i++) {
            // Samples are clamped to [-1, 1] before scaling by 32767, so out-of-range input
            // saturates instead of wrapping in the short cast; -32768 is never written.
            for (float[] c : channels) bb.putShort((short) Math.round(Math.clamp(c[i], -1f, 1f) * 32767));
        }
        try (OutputStream os = Files.newOutputStream(file)) { os.write(bb.array()); }
    }

    /** Cold and warm prerender timings for sequential vs parallel synthesis. */
    private static void bench(boolean forcePar) {
        // The first prerender in this process is timed alone in the requested mode. Three warm
        // rounds then alternate sequential and parallel, and only the fastest of each is kept,
        // which damps one-off pauses. The rendered arrays are discarded.
        int cores = Runtime.getRuntime().availableProcessors();
        long t = System.nanoTime();
        NoiseSource.prerender(forcePar);
        long cold = (System.nanoTime() - t) / 1_000_000;
        System.out.printf(Locale.ROOT, "bench: %d cores; cold %s synthesis of all effects: %d ms%n",
                cores, forcePar ? "parallel" : "sequential", cold);
        // Starting at Long.MAX_VALUE lets the first measured round always replace the minimum.
        long seq = Long.MAX_VALUE, par = Long.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            t = System.nanoTime();
            NoiseSource.prerender(false);
            seq = Math.min(seq, (System.nanoTime() - t) / 1_000_000);
            t = System.nanoTime();
            NoiseSource.prerender(true);
            par = Math.min(par, (System.nanoTime() - t) / 1_000_000);
        }
        System.out.printf(Locale.ROOT, "bench: warm (best of 3): sequential %d ms, parallel %d ms%n", seq, par);
    }

    // ---------------------------------------------------------------------------- engine scenarios

    /**
     * Mixer scenarios with a text report: loops, stops, controls, voice stealing, 3D movement,
     * distance and travel delay, ducking, concussion, the limiter, timing, mixer cost and the
     * disabled engine. A finished scenario writes a stereo WAV next to its PNG.
     */
    static final class EngineReport {

        /**
         * Output directory shared by all scenarios and their WAV, PNG and report files.
         */
        private final Path dir;
        /**
         * Every effect, synthesized once in run; every scenario's mixer is created from this same
         * array.
         */
        private final float[][] fx;
        /**
         * Collects every report line in scenario order; run writes it to report.txt and prints it
         * at the end.
         */
        private final StringBuilder text = new StringBuilder();

        private EngineReport(Path dir, float[][] fx) {
            this.dir = dir;
            this.fx = fx;
        }

        /**
         * The scenarios run in a fixed order and each appends its lines to text as it goes, so the
         * report reads in that order. The synthesis time in the first line covers only the
         * parallel prerender.
         */
        static void run(Path dir) throws IOException {
            Files.createDirectories(dir);
            long t0 = System.nanoTime();
            EngineReport r = new EngineReport(dir, NoiseSource.prerender(true));
            r.line("Engine scenarios (offline mixer, no audio device). Synthesis " + (System.nanoTime() - t0) / 1_000_000 + " ms.");
            r.loops();
            r.stops();
            r.controls();
            r.stealing();
            r.space();
            r.weight();
            r.limiter();
            r.timing();
            r.perf();
            r.disabled();
            Files.writeString(dir.resolve("report.txt"), r.text);
            System.out.print(r.text);
        }

        private void line(String s) {
            text.append(s).append('\n');
        }

        /** A scenario timeline: start sounds, render up to each time stamp, plot the result. */
        private final class Scenario {

            /**
             * Non-static inner class: each timeline gets its own mixer built from the outer fx. It
             * also writes through the outer dir and line.
             */
            final Effects g = Effects.create(fx);
            final String name;
            final float[] l, r;
            final List<Plots.Marker> markers = new ArrayList<>();
            /**
             * Frames rendered so far; everything before pos is final in l and r.
             */
            int pos;

            /**
             * Length is truncated to whole frames. The master volume and listener are set once,
             * before anything plays.
             */
            Scenario(String name, double seconds, float master) {
                this.name = name;
                int n = (int) (seconds * 44_100);
                l = new float[n];
                r = new float[n];
                g.setMaster(master, 1f, 1f);
                g.setListener(0, 1.7f, 0, 0);
            }

            double now() { return pos / 44_100.0; }

            /**
             * Takes an absolute time, not a duration. The target is clamped to the buffer end, and
             * a time at or before the current position does nothing. From pos 44100, advance(1.5)
             * renders 22050 frames. Rendering goes through temporary arrays because render writes
             * from index 0.
             */
            void advance(double seconds) {
                int to = Math.min(l.length, (int) (seconds * 44_100));
                if (to <= pos) return;
                float[] a = new float[to - pos], b = new float[to - pos];
                g.render(a, b, to - pos);
                System.arraycopy(a, 0, l, pos, a.length);
                System.arraycopy(b, 0, r, pos, b.length);
                pos = to;
            }

            /**
             * Stamps the current render position, so a mark made right after advance(t) labels
             * what is started or changed at t.
             */
            void mark(String label) {
                markers.add(new Plots.Marker(now(), label));
            }

            /**
             * Renders the remainder to the full length first, so calls made after the last advance
             * are still heard. Marker scores search 5 ms before to 80 ms after each marker, and
             * the four largest scores anywhere are listed at least 30 ms apart.
             */
            void finish(String note) throws IOException {
                advance(l.length / 44_100.0);
                float[] mono = new float[l.length];
                double peak = 0;
                for (int i = 0; i < mono.length; i++) {
                    mono[i] = (l[i] + r[i]) * 0.5f;
                    peak = Math.max(peak, Math.max(Math.abs(l[i]), Math.abs(r[i])));
                }
                writeWav(dir.resolve(name + ".wav"), new float[][]{l, r});
                Plots.draw(dir.resolve(name + ".png"), "engine: " + name, note,
                        new float[][]{l, r}, new String[]{"left", "right"}, mono, markers);
                // Score index i is read as i milliseconds, because each score covers 44 samples,
                // just under 1 ms at 44.1 kHz.
                float[] hf = hfClickScores(mono);
                StringBuilder c = new StringBuilder();
                for (Plots.Marker m : markers) {
                    c.append(String.format(Locale.ROOT, "%s%s @%.2f: %.1f dB",
                            c.isEmpty() ? "" : "; ", m.label(), m.time(),
                            peakDb(hf, m.time() - 0.005, m.time() + 0.08)));
                }
                line(String.format(Locale.ROOT, "  output peak %.3f (%.2f dBFS); hard cuts: %s",
                        peak, Analysis.toDb(peak), hardCuts(mono)));
                if (!markers.isEmpty()) {
                    line("  HF click score at markers (onsets score high by nature): " + c);
                }
                line("  largest HF click scores anywhere: " + topClicks(hf, 4));
            }
        }

        /**
         * Lists at most the first six cuts after the total count, so 8 cuts print as "8 (c0, ...,
         * c5)"; no cuts print as "none".
         */
        static String hardCuts(float[] mono) {
            Analysis.ClickEvent[] cuts = Analysis.clickEvents(mono);
            if (cuts.length == 0) return "none";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < Math.min(6, cuts.length); i++) {
                sb.append(i == 0 ? "" : ", ").append(cuts[i]);
            }
            return cuts.length + " (" + sb + ")";
        }

        /**
         * Lowest and highest 10 ms envelope level over [down0, down1), in dB relative to the
         * median envelope level over [win0, win1).
         */
        static String clickDeltaDb(float[] mono, double down0, double down1, double win0, double win1) {
            // Envelope indices are addressed as milliseconds (time × 1000). The reference window
            // is clipped to the envelope's range.
            double[] env = Analysis.envelope(mono, 0.010);
            int w0 = (int) (win0 * 1000), w1 = (int) (win1 * 1000);
            double[] window = Arrays.copyOfRange(env, Math.max(0, w0), Math.min(env.length, w1));
            Arrays.sort(window);
            // The median is the upper middle element for even lengths; with 600 values it is
            // sorted index 300.
            double med = window[window.length / 2];
            double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
            // Reports the lowest and highest dB difference from the median inside the measured
            // span, as "-x/+y dB", so both dips and bumps at a seam show up.
            for (int i = (int) (down0 * 1000); i < Math.min(env.length, (int) (down1 * 1000)); i++) {
                double d = Analysis.toDb(env[i]) - Analysis.toDb(med);
                lo = Math.min(lo, d);
                hi = Math.max(hi, d);
            }
            return String.format(Locale.ROOT, "%+.1f/%+.1f dB", lo, hi);
        }

        /**
         * Second-difference energy of each 1 ms block, in dB above the median of the blocks
         * around it. A one-to-three sample jump scores far above any envelope shape, so this
         * separates hard cuts and crossfade clicks from gentle fades.
         */
        static float[] hfClickScores(float[] mono) {
            // 44-sample blocks; a partial block at the end is dropped, so a 1000-sample signal
            // gives 22 scores.
            int window = 44, hops = mono.length / window;
            final int half = 40;
            double[] energy = new double[hops];
            for (int i = 0; i < hops; i++) {
                double s = 0;
                // The second difference reads two earlier samples, so the first block starts at
                // sample 2 instead of 0.
                for (int j = Math.max(2, i * window); j < (i + 1) * window; j++) {
                    double d2 = mono[j] - 2 * mono[j - 1] + mono[j - 2];
                    s += d2 * d2;
                }
                energy[i] = s;
            }
            float[] score = new float[hops];
            double[] nb = new double[2 * half + 1];
            // The reference median uses up to 40 blocks on each side but skips the block itself
            // and its direct neighbours. A click that spills into the next block therefore cannot
            // raise its own reference. At most 80 of the 81 slots in nb are filled.
            for (int i = 0; i < hops; i++) {
                int k = 0;
                for (int j = Math.max(0, i - half); j <= Math.min(hops - 1, i + half); j++) {
                    if (Math.abs(j - i) > 1) nb[k++] = energy[j];
                }
                Arrays.sort(nb, 0, k);
                // With no neighbours, as in a signal of one block, the median is 0 and only eps
                // remains below the fraction.
                double med = k > 0 ? nb[k / 2] : 0;
                double eps = 1e-10;
                // eps keeps the logarithm finite on silence: a silent block among silent
                // neighbours scores 0 dB. A block with 100 times its neighbours' median energy
                // scores 20 dB.
                score[i] = (float) (10 * Math.log10((energy[i] + eps) / (med + eps)));
            }
            return score;
        }

        /**
         * Maximum score between the two times, converted to block indices as milliseconds. An
         * empty range returns negative infinity.
         */
        static float peakDb(float[] scores, double from, double to) {
            float m = Float.NEGATIVE_INFINITY;
            for (int i = Math.max(0, (int) (from * 1000)); i < Math.min(scores.length, (int) (to * 1000)); i++) {
                m = Math.max(m, scores[i]);
            }
            return m;
        }

        /**
         * Indices are boxed so they can be sorted by their scores in descending order. Peaks are
         * then taken greedily, skipping any within 30 blocks (about 30 ms) of one already kept, so
         * a single click cannot take every slot.
         */
        static String topClicks(float[] scores, int n) {
            Integer[] idx = new Integer[scores.length];
            for (int i = 0; i < idx.length; i++) idx[i] = i;
            Arrays.sort(idx, (a, b) -> Float.compare(scores[b], scores[a]));
            StringBuilder sb = new StringBuilder();
            List<Integer> kept = new ArrayList<>();
            for (int i = 0; i < idx.length && kept.size() < n; i++) {
                boolean clash = false;
                for (int k : kept) clash |= Math.abs(k - idx[i]) < 30;
                if (clash) continue;
                kept.add(idx[i]);
                sb.append(String.format(Locale.ROOT, "%s%.3f s: %.1f dB",
                        sb.isEmpty() ? "" : ", ", idx[i] / 1000.0, scores[idx[i]]));
            }
            return sb.toString();
        }

        // ------------------------------------------------------------------------------ scenarios

        private void loops() throws IOException {
            // Times passed to advance are absolute: CHARGE runs 0–6 s, SUPER_CHARGE 7–11 s (4 s)
            // and RAIN 12–23.5 s (11.5 s), matching the durations printed below. Each stop is
            // followed by silence so its tail can be seen on its own.
            line("\n[loops] held sounds sustain past their sample length, seams crossfade, "
                    + "stop plays the release tail");
            Scenario s = new Scenario("loops", 26, 0.8f);
            Voice charge = s.g.hold(Effects.SoundEvent.CHARGE, 0.7f, 1f);
            s.mark("CHARGE loop");
            s.advance(6);
            s.g.stop(charge);
            s.mark("stop");
            s.advance(7);
            Voice super_ = s.g.hold(Effects.SoundEvent.SUPER_CHARGE, 0.7f, 1f);
            s.mark("SUPER_CHARGE loop");
            s.advance(11);
            s.g.stop(super_);
            s.mark("stop");
            s.advance(12);
            Voice rain = s.g.hold(Effects.SoundEvent.RAIN, 1f, 0.9f);
            s.mark("RAIN loop (p .9)");
            s.advance(23.5);
            s.g.stop(rain);
            s.mark("stop");
            s.advance(25.8);
            line(String.format(Locale.ROOT,
                    "  CHARGE sample %.2f s held 6.0 s; SUPER_CHARGE sample %.2f s held 4.0 s; "
                  + "RAIN sample %.2f s at pitch ~0.9 held 11.5 s; all ended: %b",
                    fx[Effects.SoundEvent.CHARGE.ordinal()].length / 44_100.0,
                    fx[Effects.SoundEvent.SUPER_CHARGE.ordinal()].length / 44_100.0,
                    fx[Effects.SoundEvent.RAIN.ordinal()].length / 44_100.0,
                    !charge.isActive() && !super_.isActive() && !rain.isActive()));
            s.finish("CHARGE, SUPER_CHARGE and RAIN held longer than their samples via loopLocal, "
                   + "then released into their tails");

            // Loop seams of a single CHARGE hold, with two steady stretches of the same hold as
            // reference.
            s = new Scenario("loop_seam_charge", 9, 0.8f);
            // A single hold stopped at 8.5 s; the rest of the 9 s buffer holds the start of its
            // tail.
            Voice hold = s.g.hold(Effects.SoundEvent.CHARGE, 0.7f, 1f);
            s.advance(8.5);
            s.g.stop(hold);
            NoiseSource.LoopInfo loop = NoiseSource.loopInfo(Effects.SoundEvent.CHARGE);
            double segment = loop.end() - loop.start();
            // loopInfo positions are in sample seconds; dividing by pitch and attack converts them
            // to output time, as renderLoops does with rate.
            double firstSeam = (loop.end() - loop.crossfade()) / hold.pitch / hold.attack;
            StringBuilder seams = new StringBuilder();
            // The whole buffer is rendered before the mono copy is built, since seams are measured
            // on finished audio.
            s.advance(9);
            float[] mono = new float[s.l.length];
            for (int i = 0; i < mono.length; i++) mono[i] = (s.l[i] + s.r[i]) * 0.5f;
            // Seams repeat every segment divided by the effective rate. Seams that would fall at
            // or after the 8.5 s stop are left out, so up to four are measured.
            for (int k = 0; k < 4; k++) {
                double a = firstSeam + k * segment / (hold.pitch * hold.attack);
                double b = loop.crossfade() / (hold.pitch * hold.attack);
                if (a >= 8.5) break;
                s.markers.add(new Plots.Marker(a, "seam " + (k + 1)));
                // The reference window here runs from 0.3 s before the seam to 0.4 s after, wider
                // on the right than the crossfade.
                seams.append(String.format(Locale.ROOT, "%sseam %d %s",
                        seams.isEmpty() ? "" : ", ", k + 1,
                        clickDeltaDb(mono, a, a + b, a - 0.3, a + 0.4)));
            }
            // The two steady stretches sit at fixed times, 2.5 s and 4.6 s, and are as wide as the
            // crossfade, so seam and steady values can be compared directly.
            line("  loop seams, 10 ms level during the crossfade against the surrounding median: "
                    + seams + "  (the same measure on steady stretches: "
                    + clickDeltaDb(mono, 2.5, 2.5 + loop.crossfade(), 2.2, 2.9) + ", "
                    + clickDeltaDb(mono, 4.6, 4.6 + loop.crossfade(), 4.3, 5.0) + ")");
            s.finish("CHARGE held 8.5 s: loop seams marked (crossfade "
                    + (int) (loop.crossfade() * 1000) + " ms)");
        }

        private void stops() throws IOException {
            line("\n[stops] every stop is a ramp or a release tail, never a cut");
            // Each voice is stopped at a different stage: a tail for RAIN, during CHARGE's
            // build-up, during CHARGE's hold, one-shot EXPLOSION mid-play, and THUNDER with an
            // explicit 1 s fade.
            Scenario s = new Scenario("stops", 12.5, 0.8f);
            Voice a = s.g.play(Effects.SoundEvent.RAIN, 1f, 0.9f);
            s.mark("RAIN (legacy play)");
            s.advance(1.8);
            s.g.stop(a);
            s.mark("stop: tail");
            s.advance(3.2);
            Voice b = s.g.play(Effects.SoundEvent.CHARGE, 0.7f);
            s.mark("CHARGE");
            s.advance(3.8);
            s.g.stop(b);                 // during attack: 120 ms smooth stop
            s.mark("stop in build: 120 ms");
            s.advance(4.5);
            Voice c = s.g.play(Effects.SoundEvent.CHARGE, 0.7f);
            s.mark("CHARGE");
            s.advance(6.9);
            s.g.stop(c);                 // held: release tail
            s.mark("stop in hold: tail");
            s.advance(8.0);
            Voice d = s.g.play(Effects.SoundEvent.EXPLOSION, 0.9f);
            s.mark("EXPLOSION");
            s.advance(8.3);
            s.g.stop(d);                 // one-shot mid-play: 25 ms smooth stop
            s.mark("stop: 25 ms");
            s.advance(9.5);
            Voice e = s.g.play(Effects.SoundEvent.THUNDER, 0.9f);
            s.mark("THUNDER");
            s.advance(10.6);
            s.g.stop(e, 1f);             // explicit fade
            s.mark("fadeOut 1 s");
            s.finish("legacy play() voices stopped at different stages");
            float[] raw = fx[Effects.SoundEvent.CHARGE.ordinal()];
            // the old stop(): CHARGE cut dead after 101429 samples, silence for the rest of 3 s
            float[] cut = new float[132_300];
            for (int i = 0; i < 101_429; i++) cut[i] = raw[i] * 0.7f * 0.8f;
            line("  reference, the old stop() (CHARGE cut dead at 2.30 s): hard cuts "
                    + hardCuts(cut));
        }

        /** Mixer cost with a full pool (40 positional voices, loops included) under a moving listener. */
        private void perf() {
            // Only this scenario measures time, so it renders directly without a Scenario buffer.
            line("\n[perf] mixer cost with a full voice pool (40 positional voices, moving listener)");
            Effects g = Effects.create(fx);
            g.setMaster(0.8f, 1f, 1f);
            // A fixed seed gives the same 40 positions on every run, within ±40 m on x and z, so
            // timings are comparable.
            Random rng = new Random(9);
            Effects.SoundEvent[] pool = {Effects.SoundEvent.RAIN, Effects.SoundEvent.CHARGE,
                                         Effects.SoundEvent.SUPER_CHARGE};
            // caps is static and shared by every Effects instance, so the three raised caps are
            // saved here and restored in finally, even if rendering throws. Later scenarios then
            // see the original limits.
            int[] cap = new int[pool.length];
            for (int i = 0; i < pool.length; i++) {
                cap[i] = Effects.caps[pool[i].ordinal()];
                Effects.caps[pool[i].ordinal()] = 40;
            }
            try {
                for (int i = 0; i < 40; i++) {
                    g.playSpatial(pool[i % 3], rng.nextFloat() * 80 - 40, 1.7f,
                            rng.nextFloat() * 80 - 40, 0.5f, 0.9f + rng.nextFloat() * 0.2f, 0f, 200 + i);
                }
                float[] l = new float[512], r = new float[512];
                // 430 blocks of 512 frames are 220160 frames, about 4.99 s of audio.
                int blocks = 430;
                // Warm-up blocks are rendered before the clock starts, so first-call costs stay
                // out of the timing.
                for (int w = 0; w < 40; w++) g.render(l, r, 512);   // warm up
                long t = System.nanoTime();
                for (int b = 0; b < blocks; b++) {
                    // The listener moves a little with every block, so the positional state of
                    // every voice is recomputed during the timed loop.
                    g.setListener(b * 0.01f, 1.7f, 0, b * 0.002f);
                    g.render(l, r, 512);
                }
                double sec = (System.nanoTime() - t) / 1e9;
                double audio = blocks * 512 / 44_100.0;
                // Cost per second of audio is render time over audio time. For example, 0.05 s for
                // 5 s of audio prints 10.0 ms and 1.00 % of one core.
                line(String.format(Locale.ROOT,
                         "  %d voices: %.1f ms per second of audio (%.2f %% of one core), %.0f us per %d-frame block (%.1f ms of audio)",
                         g.mixer().activeVoices(), sec / audio * 1000, sec / audio * 100,
                         sec / blocks * 1e6, 512, 512 * 1000.0 / 44_100));
            } finally {
                for (int i = 0; i < pool.length; i++) Effects.caps[pool[i].ordinal()] = cap[i];
            }
        }

        private void controls() throws IOException {
            line("\n[controls] live handle changes are smoothed: volume / pitch / pan jumps, "
                    + "fadeOut of a loop, stopAll");
            // Each change is applied at an absolute time and marked there, so every jump has a
            // marker on the plot and a click score in the report.
            Scenario s = new Scenario("controls", 9, 0.8f);
            Voice charge = s.g.hold(Effects.SoundEvent.CHARGE, 0.7f, 1f);
            Voice rain = s.g.play(Effects.SoundEvent.RAIN, 0.8f, 1f, 0f);
            s.mark("CHARGE loop + RAIN");
            s.advance(2);
            charge.setVolume(0.15f);
            s.mark("volume 0.7 -> 0.15");
            s.advance(2.8);
            charge.setVolume(0.9f);
            s.mark("-> 0.9");
            s.advance(3.6);
            charge.setPitch(1.5f);
            s.mark("pitch 1 -> 1.5");
            s.advance(4.4);
            charge.setPitch(0.8f);
            s.mark("-> 0.8");
            s.advance(5.2);
            rain.setPan(-1f);
            s.mark("rain pan -> hard left");
            s.advance(6);
            charge.fadeOut(1.2f);
            s.mark("CHARGE fadeOut 1.2 s");
            s.advance(7.5);
            s.g.stopAll();
            s.mark("stopAll");
            s.advance(8.8);
            // The voice states are read after stopAll and 1.3 s more rendering, so stop ramps and
            // tails have had time to finish.
            line(String.format(Locale.ROOT, "  after stopAll: charge playing=%b, rain playing=%b, voices left=%d",
                    charge.isActive(), rain.isActive(), s.g.mixer().activeVoices()));
            s.finish("volume, pitch and pan jumps on running voices, a fade-out of a held loop, "
                   + "then stopAll");
        }

        /**
         * Per-source gaps against the old shared gap state, local priority over remote rifle
         * shots, stealing when big blasts need a voice, and a local loop among remote loops of
         * the same effect.
         */
        private void stealing() throws IOException {
            line("\n[stealing] per-source gaps, local priority, quietest-first stealing");
            // Runs twice: the compare pass uses play for everything, the second pass uses
            // playLocal and play3d with source ids. Each pass has a fresh Random(3) and draws from
            // it in the same pattern, so both passes get the same blast times and distances.
            for (boolean compare : new boolean[]{true, false}) {
                Scenario s = new Scenario(compare ? "stealing_legacy" : "stealing", 3, 0.8f);
                List<Voice> local = new ArrayList<>(), remote = new ArrayList<>(),
                            blasts = new ArrayList<>();
                int localShots = 0, remoteShots = 0, blastShots = 0;
                Random rng = new Random(3);
                double nextLocal = 0.1, nextRemote = 0.1;
                // 5 ms steps up to 2.2 s. Each step first renders up to t, so every voice starts
                // at the step time.
                for (double t = 0.1; t < 2.2; t += 0.005) {
                    s.advance(t);
                    // remote rifle fire: 22 per second at a fixed position
                    if (t >= nextRemote) {
                        // The next shot time is advanced from the schedule, not from t, so the 22
                        // per second rate holds even though checks happen only every 5 ms.
                        nextRemote += 1.0 / 22;
                        remoteShots++;
                        Voice v = compare
                                ? s.g.play(Effects.SoundEvent.RIFLE, 0.5f, 1f, 0.6f)
                                : s.g.play3d(Effects.SoundEvent.RIFLE, 20, 1.7f, -5, 0.9f, 1f, 0f, 7);
                        if (v != null) remote.add(v);
                    }
                    // local rifle fire: 12 per second, its own source
                    if (t >= nextLocal) {
                        nextLocal += 1.0 / 12;
                        localShots++;
                        Voice v = compare ? s.g.play(Effects.SoundEvent.RIFLE, 0.6f, 1f)
                                          : s.g.playLocal(Effects.SoundEvent.RIFLE, 0.6f, 1f);
                        if (v != null) local.add(v);
                    }
                    // occasional big blasts competing for the voice pool
                    if (t < 1 && rng.nextDouble() < 0.06) {
                        blastShots++;
                        float d = 10 + rng.nextFloat() * 190;
                        Voice v = compare
                                ? s.g.play(Effects.SoundEvent.EXPLOSION,
                                        Math.max(0.2f, 1.15f - d / 80f), 1f, 0.3f)
                                : s.g.play3d(Effects.SoundEvent.EXPLOSION, d, 1.7f, 0, 1f, 1f,
                                        0f, 100 + blastShots);
                        if (v != null) blasts.add(v);
                    }
                }
                s.advance(3);
                // A voice counts as heard when its soloed flag is set. Shots that returned null
                // count toward the totals but never as heard.
                line(String.format(Locale.ROOT,
                        "  %s: local rifle %d/%d heard, remote rifle %d/%d, explosions %d/%d",
                        compare ? "legacy play() (shared gap state, oldest stolen)"
                                : "playLocal + play3d(source 7) + play3d(explosions, own sources)",
                        soloed(local), localShots, soloed(remote), remoteShots,
                        soloed(blasts), blastShots));
                s.finish(compare
                        ? "legacy: local 12/s and remote 22/s rifle share one gap state"
                        : "new: local rifle has priority and its own gap state");
            }
            // Loops vs full pool: a local loop starts first, six loop requests arrive from other
            // sources; the local sustain must survive and the others stay within their caps.
            Scenario s = new Scenario("stealing_loops", 2, 0.8f);
            Voice mine = s.g.hold(Effects.SoundEvent.CHARGE, 0.6f, 1f);
            s.advance(0.2);
            List<Voice> others = new ArrayList<>();
            for (int k = 0; k < 6; k++) {
                // Six CHARGE loops from sources 20–25 at 3–8 m, arriving at growing intervals
                // after the local hold has started.
                Voice v = s.g.playSpatial(Effects.SoundEvent.CHARGE, 3 + k, 1.7f, -2,
                        1f, 1f, 0f, 20 + k);
                if (v != null) others.add(v);
                s.advance(0.3 + k * 0.1);
            }
            s.advance(1.5);
            int survivingOthers = 0;
            for (Voice v : others) if (v.isActive()) survivingOthers++;
            line(String.format(Locale.ROOT,
                    "  local CHARGE loop with 6 remote CHARGE loops around it: local still "
                  + "playing=%b, remote playing %d/6 (cap %d per effect)",
                    mine.isActive(), survivingOthers, Effects.caps[Effects.SoundEvent.CHARGE.ordinal()]));
            s.g.stopAll();
            s.advance(2);
        }

        private static int soloed(List<Voice> voices) {
            int n = 0;
            for (Voice v : voices) if (v.soloed) n++;
            return n;
        }

        private void space() throws IOException {
            line("\n[space] 3D: live pan / gain / low-pass following a moving source; "
                    + "distance curve, travel delay");
            Scenario s = new Scenario("space3d", 20, 0.8f);
            Voice rain = s.g.playSpatial(Effects.SoundEvent.RAIN, 0, 1.7f, -6, 1f, 1f, 0f, -1);
            s.mark("ahead");
            for (double t = 0; t < 4; t += 0.01) {          // circle once at 6 m
                // One full circle in 4 s. At t = 0 the source is at (0, -6), marked ahead; at t =
                // 1 it is at (6, 0), marked right. Marks fire when t is within 5 ms of a whole
                // second, which catches exactly one 10 ms step.
                double a = t / 4 * 2 * Math.PI;
                rain.setPosition((float) (6 * Math.sin(a)), 1.7f, (float) (-6 * Math.cos(a)));
                // The position is set before rendering up to t, so each step renders with the new
                // position.
                s.advance(t);
                if (Math.abs(t - 1) < 0.005) s.mark("right");
                if (Math.abs(t - 2) < 0.005) s.mark("behind");
                if (Math.abs(t - 3) < 0.005) s.mark("left");
            }
            s.mark("away to the right, 6 to 150 m");
            for (double t = 4; t < 8; t += 0.01) {          // recede
                // x grows linearly from 6 m to 150 m over t = 4–8 s.
                rain.setPosition((float) (6 + (t - 4) / 4 * 144), 1.7f, 0);
                s.advance(t);
            }
            rain.release();
            double[] bangDist = {5, 40, 120, 240};
            String[] bangWhere = {"right", "left", "ahead", "behind"};
            float[][] bangPos = new float[4][];
            bangPos[0] = new float[]{5, 1.7f, 0};
            bangPos[1] = new float[]{-40, 1.7f, 0};
            bangPos[2] = new float[]{0, 1.7f, -120};
            bangPos[3] = new float[]{0, 1.7f, 240};
            // Explosions start at 9, 11.6, 14.2 and 16.8 s. Each position lies at its listed
            // distance along one axis from the listener.
            for (int i = 0; i < 4; i++) {
                s.advance(9 + i * 2.6);
                s.mark("EXPLOSION " + (int) bangDist[i] + " m " + bangWhere[i]);
                s.g.play3d(Effects.SoundEvent.EXPLOSION, bangPos[i][0], bangPos[i][1], bangPos[i][2],
                        1f, 1f);
                // The printed values are computed here from the same distance, not read from the
                // voice. The travel delay counts only distance beyond 25 m at 343 m/s: 40 m gives
                // 15 / 343 s, printed as 44 ms, and 5 m gives 0.
                line(String.format(Locale.ROOT,
                        "  explosion at %3.0f m: distance gain %.3f (%.1f dB), low-pass %5.0f Hz, "
                      + "travel delay %.0f ms",
                        bangDist[i], Effects.distanceGain((float) bangDist[i],
                                Effects.rolloff[Effects.SoundEvent.EXPLOSION.ordinal()]),
                        Analysis.toDb(Effects.distanceGain((float) bangDist[i],
                                Effects.rolloff[Effects.SoundEvent.EXPLOSION.ordinal()])),
                        Effects.lowPassHz((float) bangDist[i]),
                        Math.max(0.0, bangDist[i] - 25.0) / 343.0 * 1000));
            }
            s.finish("RAIN circling at 6 m (ahead, right, behind, left), receding to 150 m; "
                    + "explosions at 5/40/120/240 m");
        }

        private void weight() throws IOException {
            line("\n[weight] ducking around big hits and a concussion from a very close blast");
            Scenario s = new Scenario("duck_concuss", 7.5, 0.8f);
            s.g.hold(Effects.SoundEvent.RAIN, 0.8f, 1f);
            StringBuilder duckTrace = new StringBuilder();
            boolean bangDone = false, bigDone = false;
            // 50 ms steps. Math.round(t * 20) is the step count from zero, so "% 4 == 2" fires
            // every 0.2 s (from 0.3 s) and "% 4 == 0" fires every 0.2 s in between (from 0.4 s).
            for (double t = 0.3; t < 7.3; t += 0.05) {
                s.advance(t);
                if (Math.round(t * 20) % 4 == 2 && t < 6.5) {
                    s.g.playLocal(Effects.SoundEvent.RIFLE, 0.45f, 1f);
                }
                // The flags make each explosion fire only once, on the first step at or after its
                // time.
                if (!bangDone && t >= 1.5) {
                    bangDone = true;
                    s.mark("EXPLOSION at 6 m: duck");
                    s.g.play3d(Effects.SoundEvent.EXPLOSION, 6, 1.7f, -2, 1f, 1f);
                }
                if (!bigDone && t >= 3.8) {
                    bigDone = true;
                    s.mark("EXPLOSION at 2 m + concuss(1)");
                    // Placed at (1.5, -1) relative to the listener's x and z, about 1.8 m away,
                    // which the mark rounds to 2 m. concuss is called right after the hit starts.
                    s.g.play3d(Effects.SoundEvent.EXPLOSION, 1.5f, 1.7f, -1, 1f, 1f);
                    s.g.concuss(1f);
                }
                if (Math.round(t * 20) % 4 == 0) {
                    duckTrace.append(String.format(Locale.ROOT, " %.1fs:duck %.1fdB conc %.2f",
                            t, Analysis.toDb(s.g.mixer().duck.level()), s.g.mixer().duck.concussion()));
                }
            }
            line("  trace:" + duckTrace);
            s.finish("rain bed + local rifle every 0.2 s; explosion at 6 m (world bus ducks), "
                    + "explosion at 2 m with concuss(1)");
        }

        private void limiter() throws IOException {
            line("\n[limiter] stacked booms at master 1.0: compressor + lookahead limiter "
                    + "instead of tanh clipping");
            Scenario s = new Scenario("limiter", 3.5, 1f);
            s.advance(0.3);
            s.mark("4x EXPLOSION + POD_IMPACT + SHOTGUN + SNIPER");
            Effects.SoundEvent[] stack = {Effects.SoundEvent.EXPLOSION, Effects.SoundEvent.EXPLOSION,
                    Effects.SoundEvent.EXPLOSION, Effects.SoundEvent.EXPLOSION, Effects.SoundEvent.POD_IMPACT,
                    Effects.SoundEvent.SHOTGUN, Effects.SoundEvent.SNIPER};
            // Rough reference of an unprocessed mix. Each sample is read by truncated index at the
            // voice's effective rate and scaled only by the 0.8 master, with no distance gain or
            // pan, and it starts at the current position (0.3 s). A null voice falls back to rate
            // 1.
            float[] naive = new float[s.l.length];
            for (int i = 0; i < stack.length; i++) {
                // The four explosions get distinct sources (10–13) at 0.5, 0.8, 1.1 and 1.4 m, so
                // none replaces another.
                Voice v = i < 4 ? s.g.play3d(stack[i], 0.5f + i * 0.3f, 1.7f, -0.5f, 1f, 1f, 0f, 10 + i)
                                : s.g.playLocal(stack[i], 1f, 1f);
                float[] sig = fx[stack[i].ordinal()];
                double pitch = v == null ? 1 : v.pitch * v.attack;
                for (int n = 0; n + s.pos < naive.length && n * pitch < sig.length - 1; n++) {
                    naive[s.pos + n] += sig[(int) (n * pitch)] * 0.8f;
                }
            }
            // Starts at 0 and keeps the minimum, so the printed reduction is 0 dB or below.
            double minGain = 0;
            for (double t = 0.31; t < 3.5; t += 0.01) {
                s.advance(t);
                minGain = Math.min(minGain, s.g.mixer().duck.deepestReduction());
            }
            double naivePeak = 0;
            for (float x : naive) naivePeak = Math.max(naivePeak, Math.abs(x));
            line(String.format(Locale.ROOT,
                    "  naive sum peak %.2f (%.1f dBFS, would clip); deepest gain reduction %.1f dB",
                    naivePeak, Analysis.toDb(naivePeak), minGain));
            s.finish("seven heavy sounds at once at full master volume");
        }

        private void timing() throws IOException {
            float[] l = new float[512], r = new float[512];
            line("\n[timing] timed and held sounds play without pitch variation; lead-ins "
                    + "arrive with the hit they announce");
            Effects g = Effects.create(fx);
            StringBuilder span = new StringBuilder();
            Effects.SoundEvent[] timed = {Effects.SoundEvent.SINGULARITY, Effects.SoundEvent.POD_INCOMING,
                    Effects.SoundEvent.GOD_FOCUS, Effects.SoundEvent.CHARGE, Effects.SoundEvent.SNIPER_CHARGE,
                    Effects.SoundEvent.EXPLOSION};
            // Each event is played 30 times on one mixer, and its attack factor range is recorded.
            // lo starts at 9 and hi at 0 so any real value replaces them. If every play returns
            // null, the line prints 9..0.
            for (Effects.SoundEvent ev : timed) {
                float lo = 9, hi = 0;
                for (int i = 0; i < 30; i++) {
                    Voice v = g.playLocal(ev, 1f, 1f);
                    if (v != null) {
                        lo = Math.min(lo, v.attack);
                        hi = Math.max(hi, v.attack);
                        v.release();
                    }
                    // 90 blocks of 512 frames, about 1.04 s, after each release, so earlier plays
                    // can end before the next one.
                    for (int b = 0; b < 90; b++) g.render(l, r, 512);
                }
                span.append(String.format(Locale.ROOT, "%s%s x%.3f..%.3f",
                        span.isEmpty() ? "" : ", ", ev, lo, hi));
            }
            line("  pitch factor over 30 plays: " + span);

            g.setListener(0, 1.7f, 0, 0);
            // The lead-in and its hit share a position, and all four delays are read right after
            // the calls, before any rendering. Each printed delay is the voice's loopIndex
            // converted from frames at 44.1 kHz.
            Voice incoming = g.play3d(Effects.SoundEvent.POD_INCOMING, 0, 1.7f, -150, 1f, 1f);
            Voice impact = g.play3d(Effects.SoundEvent.POD_IMPACT, 0, 1.7f, -150, 1f, 1f);
            Voice focus = g.play3d(Effects.SoundEvent.GOD_FOCUS, 0, 1.7f, -300, 1f, 1f);
            Voice godImpact = g.play3d(Effects.SoundEvent.GOD_IMPACT, 0, 1.7f, -300, 1f, 1f);
            line(String.format(Locale.ROOT,
                    "  at 150 m: POD_INCOMING delayed %.0f ms, POD_IMPACT %.0f ms; at 300 m: "
                  + "GOD_FOCUS %.0f ms, GOD_IMPACT %.0f ms",
                    incoming.loopIndex * 1000.0 / 44_100.0,
                    impact.loopIndex * 1000.0 / 44_100.0,
                    focus.loopIndex * 1000.0 / 44_100.0,
                    godImpact.loopIndex * 1000.0 / 44_100.0));

            // a hold queued before stopAll() in the same frame must be stopped too
            line("\n[stopAll] a held sound started in the same frame as stopAll() is stopped too");
            Effects g2 = Effects.create(fx);
            // One block is rendered first so the mixer has run once before the hold, stopAll and
            // second hold are issued without rendering in between.
            g2.render(l, r, 512);
            Voice v1 = g2.hold(Effects.SoundEvent.CHARGE, 0.5f, 1f);
            g2.stopAll();
            Voice v2 = g2.hold(Effects.SoundEvent.SNIPER_CHARGE, 0.5f, 1f);
            // 200 blocks are 102400 frames, about 2.32 s, which the label rounds to 2.3 s.
            for (int i = 0; i < 200; i++) g2.render(l, r, 512);
            line(String.format(Locale.ROOT,
                    "  loop queued before stopAll(): playing after 2.3 s = %b; loop started "
                  + "after it: playing = %b", v1.isActive(), v2.isActive()));
            v2.release();

            // render each held loop up to a seam crossfade, stop it there and measure how long
            // it takes until the release tail starts
            line("\n[seam stop] stop() during a loop seam crossfade starts the release tail at once");
            StringBuilder mid = new StringBuilder();
            float[] sl = new float[1], sr = new float[1];
            for (Effects.SoundEvent ev : new Effects.SoundEvent[]{Effects.SoundEvent.CHARGE,
                    Effects.SoundEvent.SNIPER_CHARGE, Effects.SoundEvent.SUPER_CHARGE,
                    Effects.SoundEvent.GOD_BEAM_LOOP, Effects.SoundEvent.HURRICANE_LOOP}) {
                Effects g3 = Effects.create(fx);
                Voice vh = g3.hold(ev, 1f, 1f);
                // The counter n is shared by both loops, so the release wait ends at 20 s of
                // frames counted from the start of the hold, not from the release.
                int n = 0;
                // Renders one frame at a time until playPosition is positive and no more than 2
                // below ageSamples, or until 12 s of frames have passed.
                while ((vh.playPosition <= 0 || vh.playPosition < vh.ageSamples - 2)
                        && n++ < 44_100 * 12) {
                    g3.render(sl, sr, 1);
                }
                // The mixer's sample counter at the release; the reported time is the number of
                // frames rendered until the voice ends or delaySeconds reaches loopEnd.
                long tail0 = g3.mixer().samples;
                vh.release();
                while (vh.isActive() && vh.delaySeconds < vh.loopEnd && n++ < 44_100 * 20) {
                    g3.render(sl, sr, 1);
                }
                mid.append(String.format(Locale.ROOT, "%s%s %.0f ms",
                        mid.isEmpty() ? "" : ", ", ev,
                        (g3.mixer().samples - tail0) * 1000.0 / 44_100.0));
            }
            line("  tail starts after: " + mid);

            // duck tiers: a ducking sound sits out ducks up to its own depth and is ducked by
            // deeper ones
            line("\n[duck tiers] a ducking sound sits out ducks up to its own depth and is ducked by deeper ones");
            Effects g4 = Effects.create(fx);
            g4.setListener(0, 1.7f, 0, 0);
            g4.render(l, r, 512);
            // A first EXPLOSION_BIG at 3 m starts the duck. Three blocks later four sounds with
            // their own sources (5–8) arrive at different distances and strengths.
            g4.play3d(Effects.SoundEvent.EXPLOSION_BIG, 3, 1.7f, 0, 1f, 1f);
            for (int i = 0; i < 3; i++) g4.render(l, r, 512);
            Voice faintFar = g4.play3d(Effects.SoundEvent.SNIPER, 0, 1.7f, -150, 1f, 1f, 0f, 5);
            Voice midSmall = g4.play3d(Effects.SoundEvent.EXPLOSION_SMALL, 20, 1.7f, 0, 1f, 1f, 0f, 6);
            Voice equalRifle = g4.play3d(Effects.SoundEvent.RIFLE, 0, 1.7f, -30, 1f, 1f, 0f, 7);
            Voice deepBig = g4.play3d(Effects.SoundEvent.EXPLOSION_BIG, -5, 1.7f, 0, 1f, 1f, 0f, 8);
            // 8 blocks, 4096 frames (about 93 ms), before the gains are read, so the duck and the
            // new voices' gains have settled toward their values.
            for (int i = 0; i < 8; i++) g4.render(l, r, 512);
            MixBus mg = g4.mixer();
            line(String.format(Locale.ROOT,
                    "  during EXPLOSION_BIG's duck (world bus %.1f dB): far SNIPER %.1f dB, "
                  + "EXPLOSION_SMALL %.1f dB, RIFLE %.1f dB, a second EXPLOSION_BIG %.1f dB",
                    Analysis.toDb(mg.duck.level()), Analysis.toDb(mg.gainOf(faintFar)),
                    Analysis.toDb(mg.gainOf(midSmall)), Analysis.toDb(mg.gainOf(equalRifle)),
                    Analysis.toDb(mg.gainOf(deepBig))));

            // duck budget: dense small ducking hits with the budget off and on, and a major
            // impact in the middle of them
            line("\n[fight] duck budget: 12 s of frequent small ducking hits (small blasts, "
                    + "sniper and railgun shots, crashes) at 10-60 m");
            // Budget off first, then on. Each run reseeds Random(11), so both get the same hits at
            // the same times and places.
            for (boolean budgetOn : new boolean[]{false, true}) {
                Scenario fight = new Scenario(budgetOn ? "duck_fight" : "duck_fight_nobudget",
                        12.5, 0.8f);
                fight.g.mixer().duck.budgetEnabled = budgetOn;
                fight.g.hold(Effects.SoundEvent.RAIN, 0.6f, 1f);
                Random rng = new Random(11);
                Effects.SoundEvent[] small = {Effects.SoundEvent.EXPLOSION_SMALL,
                        Effects.SoundEvent.SNIPER, Effects.SoundEvent.CRASH, Effects.SoundEvent.LASER,
                        Effects.SoundEvent.EXPLOSION_SMALL};
                double nextHit = 0.2, minWorld = 0;
                int emitter = 50;
                for (double t = 0.2; t < 12.3; t += 0.01) {
                    fight.advance(t);
                    if (t >= nextHit) {
                        Effects.SoundEvent ev = small[rng.nextInt(small.length)];
                        // Each hit lands 10–60 m away at a random angle and gets a new emitter id,
                        // then the next is scheduled 0.12–0.32 s later.
                        double dist = 10 + 50 * rng.nextDouble(), a = rng.nextDouble() * 2 * Math.PI;
                        fight.g.play3d(ev, (float) (dist * Math.cos(a)), 1.7f,
                                (float) (dist * Math.sin(a)), 1f, 1f, 0f, emitter++);
                        nextHit = t + 0.12 + rng.nextDouble() * 0.2;
                    }
                    // Fires on the one 10 ms step within 5 ms of 9 s. The world level is then
                    // tracked over 9–9.6 s.
                    if (Math.abs(t - 9) < 0.005) {
                        fight.mark("GOD_IMPACT at 20 m");
                        fight.g.play3d(Effects.SoundEvent.GOD_IMPACT, 0, 1.7f, -20, 1f, 1f);
                    }
                    if (t > 9 && t < 9.6) {
                        minWorld = Math.min(minWorld, Analysis.toDb(fight.g.mixer().duck.level()));
                    }
                }
                line(String.format(Locale.ROOT,
                        "  budget %s: world ducked below -1 dB for %.0f %% of the time; "
                      + "GOD_IMPACT in the middle of it still ducks to %.1f dB",
                        budgetOn ? "on " : "off",
                        100 * fight.g.mixer().duck.budgetFraction(), minWorld));
                // Only the budget-on run is finished, so only duck_fight gets WAV and PNG files;
                // the other run adds only its line.
                if (budgetOn) {
                    fight.finish("a dense fight of small ducking hits over rain, then GOD_IMPACT "
                               + "at 9 s; the duck budget keeps the world from pumping");
                }
            }

            // virtual voices: held positional sounds out of earshot, then one moved back into
            // range
            line("\n[virtual] held positional sounds out of earshot keep their place but take no "
                    + "voice and steal nothing");
            Effects g5 = Effects.create(fx);
            g5.setListener(0, 1.7f, 0, 0);
            List<Voice> far = new ArrayList<>();
            // Thirty loops at x 400–429 m with sources 300–329, far beyond the range noted here.
            for (int i = 0; i < 30; i++) {   // HEALER_CHANT: range 70 m
                Voice v = g5.playSpatial(Effects.SoundEvent.HEALER_CHANT, 400 + i, 1.7f, 0,
                        1f, 1f, 0f, 300 + i);
                if (v != null) far.add(v);
            }
            g5.render(l, r, 512);
            List<Voice> smalls = new ArrayList<>();
            // Twenty small blasts at 10 m, one per rendered block, each from its own source
            // (400–419).
            for (int i = 0; i < 20; i++) {
                Voice v = g5.play3d(Effects.SoundEvent.EXPLOSION_SMALL, 10, 1.7f, i,
                        1f, 1f, 0f, 400 + i);
                if (v != null) smalls.add(v);
                g5.render(l, r, 512);
            }
            int virtuals = g5.mixer().virtualVoices();
            int farHeld = 0;
            // isLooped is checked on every far voice to count how many are still held.
            for (Voice v : far) if (v.isLooped()) farHeld++;
            Voice returning = far.get(0);
            // The first far loop is moved back to 5 m, and four blocks are rendered before its
            // flags are read. The printed "virtual" is its stopping flag, and "audible" is whether
            // its stopTime is positive.
            returning.setPosition(5, 1.7f, 0);
            for (int i = 0; i < 4; i++) g5.render(l, r, 512);
            line(String.format(Locale.ROOT,
                    "  30 loops 400 m away (range 70 m): %d virtual, %d still held; 20 small "
                  + "blasts nearby: %d started, %d heard; one loop moved to 5 m: virtual=%b, "
                  + "audible=%b",
                    virtuals, farHeld, smalls.size(), soloed(smalls), returning.stopping,
                    returning.stopTime > 0));
            g5.stopAll();
        }

        private void disabled() {
            line("\n[disabled] Sound.disabled(): no thread, no synthesis, every call a no-op");
            // The thread count is taken before the disabled instance is created and again after
            // shutdown, so any thread it started would show as a difference.
            int threads = Thread.activeCount();
            Effects off = Effects.disabled();
            // Every public call is made once on the disabled instance, and the returned handles
            // are printed as they are.
            Voice a = off.play(Effects.SoundEvent.EXPLOSION, 1f);
            Voice b = off.play3d(Effects.SoundEvent.RIFLE, 1f, 2, 3, 1f, 1f);
            Voice c = off.hold(Effects.SoundEvent.CHARGE, 1f, 1f);
            off.setListener(0, 0, 0, 0);
            off.setGain(6f, 1f);
            off.concuss(1f);
            off.stop(c);
            off.setMaster(1f, 1f, 1f);
            off.shutdown();
            line(String.format(Locale.ROOT,
                    "  plays returned %s/%s/%s, enabled=%b, ready=%b, threads before %d after %d",
                    a, b, c, off.isEnabled(), off.isReady(), threads, Thread.activeCount()));
        }
    }
}
