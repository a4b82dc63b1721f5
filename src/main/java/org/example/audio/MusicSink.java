/*
 * Mixes the music into the output one block at a time. The first mix in a non-silent state starts
 * a background render of all tracks, and until that render lands each call empties the stinger and
 * duck queues and adds nothing. After that, each call feeds the queued ducks to the bus and
 * schedules the queued stingers. It then ramps every looping layer toward on or off for the
 * current state, adds the stingers that are due, advances the shared position, runs the bus
 * envelope, processing and limiter, and adds the result scaled by gain. State, gain, tracks and
 * the queues are volatile or concurrent so that other threads can write them.
 */
package org.example.audio;

import java.util.EnumMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.example.audio.AudioDirector.MusicState;
import org.example.audio.AudioDirector.Stinger;
import org.example.audio.MusicRenderer.Track;

/**
 * The music bus: plays the layers of the rendered tracks that the state asks for, fading them
 * in and out on the bar grid, starts the queued stingers on their beat, and ducks under the
 * hits the director queues. The tracks are rendered in the background the first time music is
 * wanted; until then the bus stays silent.
 */
final class MusicSink {

    /**
     * Same bar length as MusicScores, so scheduled cues land on the tracks' bar grid.
     */
    private static final int BAR = 88_200, BEAT = BAR / 4;
    private static final Map<MusicState, Track[]> LAYERS = new EnumMap<>(MusicState.class);

    static {
        LAYERS.put(MusicState.SILENT, new Track[0]);
        LAYERS.put(MusicState.MENU, new Track[]{Track.MENU});
        LAYERS.put(MusicState.EXPLORE, new Track[]{Track.BED, Track.MELODY});
        LAYERS.put(MusicState.COMBAT, new Track[]{Track.BED, Track.PULSE, Track.DRUMS, Track.OSTINATO});
        LAYERS.put(MusicState.INTENSE, new Track[]{Track.BED, Track.PULSE, Track.DRUMS, Track.OSTINATO, Track.BRASS, Track.CHOIR});
        LAYERS.put(MusicState.BOSS, new Track[]{Track.BOSS, Track.DRUMS, Track.CHOIR});
        LAYERS.put(MusicState.SHOP, new Track[]{Track.FORGE});
        LAYERS.put(MusicState.RAGNAROK, new Track[]{Track.RAGNAROK, Track.DRUMS, Track.BRASS});
        LAYERS.put(MusicState.PVP, new Track[]{Track.PULSE, Track.DRUMS, Track.OSTINATO});
        LAYERS.put(MusicState.PVP_FINAL, new Track[]{Track.PULSE, Track.DRUMS, Track.OSTINATO, Track.BRASS});
    }

    volatile MusicState state = MusicState.SILENT;
    final Queue<Stinger> stingers = new ConcurrentLinkedQueue<>();
    final Queue<float[]> ducks = new ConcurrentLinkedQueue<>();
    volatile float gain = 1f;

    private final Mixer bus = new Mixer();
    private final float[] layerGain = new float[Track.values().length];
    private final float[] l = new float[512], r = new float[512];
    private volatile float[][][] tracks;
    private volatile boolean loading;
    /**
     * Frames mixed since the tracks arrived. Every layer reads position modulo its own length, so
     * a 4-bar loop and a 16-bar loop stay aligned bar for bar.
     */
    private long position;
    /** Playing stingers: track ordinal and the frame they start at (may lie ahead). */
    private final java.util.List<long[]> playing = new java.util.ArrayList<>();

    boolean isActive() {
        return tracks != null && state != MusicState.SILENT;
    }

    /** Adds the next {@code m} frames of music (at most 512) to the mix. */
    void mix(float[] left, float[] right, int m) {
        // loading is never cleared, so at most one render thread is ever started.
        if (state != MusicState.SILENT && tracks == null && !loading) load();
        float[][][] t = tracks;
        if (t == null) {
            // Cues that arrive before the tracks are dropped rather than played late.
            stingers.clear();
            ducks.clear();
            return;
        }
        for (float[] d; (d = ducks.poll()) != null; ) {
            bus.startDuck(d[0]);
            bus.addGain(6f * d[0], d[1]);
        }
        for (Stinger s; (s = stingers.poll()) != null; ) {
            long at = position;
            // An onBar cue starts at the next bar line minus its pickup beats: at position 100,000
            // with pickup 1, that is 176,400 - 22,050 = 154,350. A start that is already past is
            // moved to now by the max below.
            if (s.onBar) at = (position / BAR + 1) * BAR - (long) s.pickup * BEAT;
            playing.add(new long[]{s.track.ordinal(), Math.max(position, at)});
        }
        Track[] want = LAYERS.get(state);
        // Per-frame fade step: a layer goes from silent to full, or back, in 2 × RATE frames.
        float step = 1f / (2f * Effects.RATE);
        java.util.Arrays.fill(l, 0, m, 0f);
        java.util.Arrays.fill(r, 0, m, 0f);
        for (Track track : Track.values()) {
            int k = track.ordinal();
            // Stingers have no bars, so they play only through the playing list.
            if (!track.hasBars()) continue;
            boolean on = false;
            for (Track w : want) on |= w == track;
            float[][] st = t[k];
            // The level is the track's lufs + 14 dB as an amplitude, so a track at -20 gets -6 dB,
            // about 0.501.
            float level = (float) Math.pow(10, (track.lufs + 14) / 20);
            for (int i = 0; i < m; i++) {
                // The ramp moves on every frame, so a layer switched off keeps fading until it
                // reaches 0 and is skipped from then on.
                layerGain[k] = on ? Math.min(1f, layerGain[k] + step) : Math.max(0f, layerGain[k] - step);
                if (layerGain[k] == 0f) continue;
                int at = (int) ((position + i) % st[0].length);
                l[i] += st[0][at] * layerGain[k] * level;
                r[i] += st[1][at] * layerGain[k] * level;
            }
        }
        // Adds the frames of each playing stinger that fall in this block and drops the stinger
        // once its last frame is mixed. A stinger that starts ahead adds nothing until its frame
        // comes.
        playing.removeIf(p -> {
            float[][] st = t[(int) p[0]];
            float level = (float) Math.pow(10, (Track.values()[(int) p[0]].lufs + 14) / 20);
            for (int i = 0; i < m; i++) {
                long at = position + i - p[1];
                if (at >= 0 && at < st[0].length) {
                    l[i] += st[0][(int) at] * level;
                    r[i] += st[1][(int) at] * level;
                }
            }
            return position + m - p[1] >= st[0].length;
        });
        // Position is advanced only after the layers and the stingers have all read from the same
        // start.
        position += m;
        bus.render(m);
        bus.applyEnvelope(l, r, m);
        bus.process(l, r, m);
        bus.limit(l, r, m, 1f);
        for (int i = 0; i < m; i++) {
            left[i] += l[i] * gain;
            right[i] += r[i] * gain;
        }
    }

    private void load() {
        loading = true;
        // The daemon flag means a render in progress does not keep the JVM alive; the volatile
        // write to tracks makes the result visible to mix.
        Thread t = new Thread(() -> tracks = MusicRenderer.renderAll(), "music-render");
        t.setDaemon(true);
        t.start();
    }
}
