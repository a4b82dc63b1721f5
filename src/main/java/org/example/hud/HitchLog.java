package org.example.hud;

import java.util.Arrays;
import java.util.Locale;

/**
 * Developer report of frame times around chosen frames: for each
 * configured moment it prints the worst frame in a window after it,
 * next to the median frame time (frames before 60 left out). Inert
 * unless enabled.
 *
 * <p>Enable: {@code -Dcragnarok.hitchAt=1130:bombardment,2400:nova}
 * (frame[:label[:windowFrames]], comma-separated).
 */
final class HitchLog {
    private HitchLog() {}

    private static final String hitchAt = System.getProperty("cragnarok.hitchAt");
    static final boolean enabled = hitchAt != null;
    private static long[] frameNanos = new long[4096];
    private static int lastFrame = -1;

    /** One game frame's measured span; no-op unless enabled. */
    static void record(int frame, long nanos) {
        if (!enabled || frame < 0) return;
        // The array grows to at least frame + 1, doubling. For example, frame 5000 at length 4096
        // grows it to 8192.
        if (frame >= frameNanos.length) {
            frameNanos = Arrays.copyOf(frameNanos, Math.max(frame + 1, frameNanos.length * 2));
        }
        frameNanos[frame] = nanos;
        lastFrame = Math.max(lastFrame, frame);
    }

    /** Print the worst frame near each configured moment. */
    static void report() {
        // The median covers frames 60 to lastFrame. Slots that were never recorded count as 0 ns,
        // and with an even count the upper middle is taken.
        if (!enabled || lastFrame < 60) return;
        long[] game = Arrays.copyOfRange(frameNanos, 60, lastFrame + 1);
        Arrays.sort(game);
        double median = game[game.length / 2] / 1e6;
        for (String spec : hitchAt.split(",")) {
            String[] parts = spec.trim().split(":");
            // A non-numeric frame or window throws and ends the report.
            int at = Integer.parseInt(parts[0].trim());
            String label = parts.length > 1 ? parts[1] : "event";
            int window = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 40;
            long worst = 0;
            int worstFrame = at;
            // The window is clipped at lastFrame. A moment past it reports worst 0 at its own
            // frame.
            for (int i = at; i < Math.min(lastFrame + 1, at + window); i++) {
                if (frameNanos[i] > worst) { worst = frameNanos[i]; worstFrame = i; }
            }
            System.out.printf(Locale.ROOT,
                    "hitch %s at %d: worst %.2f ms (frame %d), median %.2f ms%n",
                    label, at, worst / 1e6, worstFrame, median);
        }
    }
}
