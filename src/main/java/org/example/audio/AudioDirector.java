/*
 * Relays game music commands to a MusicSink: setState writes the new state into the sink's state
 * field, playStinger adds to its stingers, and queueDuck adds level-and-seconds pairs to its
 * ducks. When the cragnarok.soundlog property is set, state changes and stingers are also counted
 * and printed, and describe reports those counts. With a null sink, calls only update the local
 * state and counts.
 */
package org.example.audio;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * Forwards music state changes, stingers and ducks from the game to the music sink.
 */
public final class AudioDirector {
    public enum MusicState { SILENT, MENU, EXPLORE, COMBAT, INTENSE, BOSS, SHOP, RAGNAROK, PVP, PVP_FINAL }
    /**
     * Each stinger names the renderer track it plays, and WAVE_START is the only one with a
     * nonzero pickup.
     */
    public enum Stinger {
        WAVE_START(MusicRenderer.Track.STING_WAVE_START, true, 2),
        WAVE_CLEAR(MusicRenderer.Track.STING_WAVE_CLEAR, false, 0),
        BOSS(MusicRenderer.Track.STING_BOSS, true, 0),
        VICTORY(MusicRenderer.Track.STING_VICTORY, true, 0),
        DEFEAT(MusicRenderer.Track.STING_DEFEAT, false, 0);

        final MusicRenderer.Track track;
        final boolean onBar;
        final int pickup;

        Stinger(MusicRenderer.Track track, boolean onBar, int pickup) {
            this.track = track;
            this.onBar = onBar;
            this.pickup = pickup;
        }
    }

    private static final String LOG_SETTING = System.getProperty("cragnarok.soundlog", "");
    /**
     * Logging is on when the property is anything other than empty or "false". It is read once
     * when the class loads, so changing it later has no effect.
     */
    private static final boolean LOGGING = !LOG_SETTING.isEmpty() && !LOG_SETTING.equals("false");
    private final MusicSink target;
    private volatile MusicState state = MusicState.SILENT;
    /**
     * Both count maps are guarded by the stateCounts lock, and that includes stingerCounts in
     * playStinger and describe.
     */
    private final Map<MusicState, Integer> stateCounts = new EnumMap<>(MusicState.class);
    private final Map<Stinger, Integer> stingerCounts = new EnumMap<>(Stinger.class);

    AudioDirector(MusicSink target) { this.target = target; }

    public void setState(MusicState next) {
        // Repeating the current state does nothing, so the counts and the sink only see real
        // changes.
        if (next == null || next == state) return;
        state = next;
        if (LOGGING) synchronized (stateCounts) {
            stateCounts.merge(next, 1, Integer::sum);
            System.out.println("[music] state " + next);
        }
        if (target != null) target.state = next;
    }

    public MusicState getState() { return state; }

    public void playStinger(Stinger stinger) {
        if (stinger == null) return;
        if (LOGGING) synchronized (stateCounts) {
            stingerCounts.merge(stinger, 1, Integer::sum);
            System.out.println("[music] stinger " + stinger);
        }
        if (target != null) target.stingers.add(stinger);
    }

    public void queueDuck(float level, float seconds) {
        // Non-positive and NaN values fail these comparisons and are dropped. Each accepted duck
        // becomes a new {level, seconds} array.
        if (target != null && level > 0 && seconds > 0)
            target.ducks.add(new float[] {level, seconds});
    }

    public boolean isActive() { return target != null && target.isActive(); }

    /**
     * Returns null when logging is off. Otherwise it returns a line such as "[music] states
     * explore=2 combat=1, stingers boss=1, now COMBAT", with entries in enum order.
     */
    String describe() {
        if (!LOGGING) return null;
        synchronized (stateCounts) {
            StringBuilder builder = new StringBuilder("[music] states");
            stateCounts.forEach((value, count) ->
                    builder.append(' ').append(value.name().toLowerCase(Locale.ROOT)).append('=').append(count));
            builder.append(", stingers");
            stingerCounts.forEach((value, count) ->
                    builder.append(' ').append(value.name().toLowerCase(Locale.ROOT)).append('=').append(count));
            return builder.append(", now ").append(state).toString();
        }
    }
}
