/*
 * Builds every music stem from its recipe and seed, filters and normalises it, and returns the
 * stems in Track declaration order. renderAll spreads the tracks over a private fork-join pool,
 * and each worker calls renderTrack. renderTrack runs the recipe, length-checks and high-passes
 * looping tracks, trims and fades stingers, then scales to a 0.95 peak. Results are indexed by
 * Track ordinal, with the left channel first and the right second.
 */
package org.example.audio;

import java.util.Locale;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.function.Function;
import java.util.stream.IntStream;

/** Renders musical stems in parallel while preserving their declared order. */
final class MusicRenderer {
    static final int GROUP_MAIN = 0, GROUP_MENU = 1;

    private MusicRenderer() {}

    /**
     * Tracks with bars > 0 loop and must render exactly bars × 88200 frames. Stingers use 0 bars
     * and get their length from trimSilence instead.
     */
    enum Track {
        BED(16, GROUP_MAIN, -21.5, 11, false, MusicScores::bed),
        MELODY(16, GROUP_MAIN, -23.0, 12, false, MusicScores::melody),
        PULSE(4, GROUP_MAIN, -25.5, 13, true, MusicScores::pulse),
        DRUMS(8, GROUP_MAIN, -14.5, 14, true, MusicScores::drums),
        OSTINATO(16, GROUP_MAIN, -16.0, 15, true, MusicScores::ostinato),
        BRASS(16, GROUP_MAIN, -15.5, 16, true, MusicScores::brass),
        CHOIR(16, GROUP_MAIN, -17.0, 17, false, MusicScores::choir),
        BOSS(16, GROUP_MAIN, -15.5, 18, true, MusicScores::boss),
        RAGNAROK(16, GROUP_MAIN, -16.0, 19, true, MusicScores::ragnarok),
        FORGE(16, GROUP_MAIN, -18.0, 20, false, MusicScores::forge),
        MENU(40, GROUP_MENU, -13.0, 21, false, MusicScores::menu),
        STING_WAVE_START(0, GROUP_MAIN, -13.0, 30, true, MusicScores::stingWaveStart),
        STING_WAVE_CLEAR(0, GROUP_MAIN, -17.0, 31, true, MusicScores::stingWaveClear),
        STING_BOSS(0, GROUP_MAIN, -13.0, 32, true, MusicScores::stingBoss),
        STING_VICTORY(0, GROUP_MAIN, -13.0, 33, true, MusicScores::stingVictory),
        STING_DEFEAT(0, GROUP_MAIN, -16.0, 34, true, MusicScores::stingDefeat);

        final int bars, group;
        final float lufs;
        final long seed;
        final boolean hard;
        final Function<Long, StereoBuffers.StereoBuffer> recipe;

        Track(int bars, int group, double lufs, long seed, boolean hard,
                Function<Long, StereoBuffers.StereoBuffer> recipe) {
            this.bars = bars; this.group = group; this.lufs = (float) lufs;
            this.seed = seed; this.hard = hard; this.recipe = recipe;
        }

        boolean hasBars() { return bars > 0; }
        /**
         * For example, 16 bars give 1,411,200 frames and the 40-bar menu gives 3,528,000.
         */
        int frameCount() { return bars * 88200; }
        String slug() { return name().toLowerCase(Locale.ROOT); }
    }

    static float[][] renderTrack(Track track) {
        StereoBuffers.StereoBuffer buffer = track.recipe.apply(track.seed);
        if (track.hasBars()) {
            // A recipe that returns the wrong length fails the whole render, because the exception
            // comes back out through renderAll's join.
            if (buffer.length() != track.frameCount())
                throw new IllegalStateException(track + ": " + buffer.length() + " frames, want " + track.frameCount());
            // Looping tracks: run the high-pass over each channel twice so the filter state
            // wraps around the loop; only the second pass is kept.
            for (float[] channel : new float[][] {buffer.left, buffer.right}) {
                // A fresh filter per channel keeps left and right state apart. The first pass only
                // primes the filter with the loop's tail, so the kept pass has no start-up
                // transient at the loop point.
                StereoBuffers.Biquad highPass = StereoBuffers.Biquad.highPass(24, 0.707);
                for (int pass = 0; pass < 2; pass++)
                    for (int i = 0; i < channel.length; i++) {
                        double filtered = highPass.process(channel[i]);
                        if (pass == 1) channel[i] = (float) filtered;
                    }
            }
        } else {
            // Stings: high-pass, then trim trailing silence.
            StereoBuffers.applyFilters(buffer, new StereoBuffers.Biquad[] {StereoBuffers.Biquad.highPass(24, 0.707)});
            buffer = trimSilence(buffer);
            StereoBuffers.fadeChannel(buffer.left, 0.4);
            StereoBuffers.fadeChannel(buffer.right, 0.4);
        }
        // Normalise to a 0.95 peak.
        buffer.scale(0.95 / Math.max(1e-6, buffer.peak()));
        // The 1e-6 floor on the peak keeps an all-silent stem from dividing by zero.
        return new float[][] {buffer.left, buffer.right};
    }

    private static StereoBuffers.StereoBuffer trimSilence(StereoBuffers.StereoBuffer buffer) {
        float peak = Math.max(1e-9f, buffer.peak());
        int last = buffer.length() - 1;
        // Walks back from the end while both channels stay under 0.001 of the peak (about -60 dB),
        // stopping at index 0.
        while (last > 0 && Math.abs(buffer.left[last]) < peak * 0.001f
                && Math.abs(buffer.right[last]) < peak * 0.001f) last--;
        // Keeps the last loud frame plus 2,204 frames after it, capped at the buffer length. A
        // last loud frame at 50,000 of 100,000 gives a length of 52,205.
        int length = Math.min(buffer.length(), last + 2_205);
        return new StereoBuffers.StereoBuffer(
                java.util.Arrays.copyOf(buffer.left, length),
                java.util.Arrays.copyOf(buffer.right, length));
    }

    /** Fixed-width bounded pool: stems are rendered concurrently, but result order is fixed. */
    static float[][][] renderAll() {
        Track[] tracks = Track.values();
        float[][][] results = new float[tracks.length][][];
        // Uses half the processors but at least two workers: eight processors give four, and two
        // give two.
        int width = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
        // Daemon workers mean a render thread cannot keep the JVM alive.
        ForkJoinPool pool = new ForkJoinPool(width, forkPool -> {
            ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(forkPool);
            thread.setDaemon(true);
            thread.setName("music-synth-" + thread.getPoolIndex());
            return thread;
        }, null, false);
        try {
            // A parallel stream started inside a task of this pool runs on the pool's workers, so
            // width bounds concurrency. Each index writes only its own slot, so results keep
            // declaration order whatever order they finish in.
            pool.submit(() -> IntStream.range(0, tracks.length).parallel()
                    .forEach(index -> results[index] = renderTrack(tracks[index]))).join();
        } finally {
            pool.shutdown();
        }
        return results;
    }
}
