package org.example.hud;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/* Dev-only wave logging. When run with -Dcragnarok.waveLog=true, each wave
 * prints its composition and wave events print one line each:
 *   [wave] f=<frame> wave=<n> kind=<kind> total=<n> comp=<TYPE:count,...>
 *   [event] f=<frame> wave=<n> laststand at 91,9,97
 * Silent when the property is unset. */
final class WaveLog {
    private WaveLog() {}
    /**
     * The property is read once, when the class loads; setting it later has no effect.
     */
    static final boolean enabled = Boolean.getBoolean("cragnarok.waveLog");

    /** Log the composition of a finished wave roll. */
    static void logWave(Game g, int wave, String kind,
                               List<List<Enemy.Type>> groups, String extra) {
        if (!enabled) return;
        // A TreeMap orders types by name, so the composition line reads the same for the same
        // wave.
        Map<String, Integer> counts = new TreeMap<>();
        int total = 0;
        for (List<Enemy.Type> gr : groups)
            for (Enemy.Type t : gr) { counts.merge(t.name(), 1, Integer::sum); total++; }
        StringBuilder comp = new StringBuilder();
        for (Map.Entry<String, Integer> e : counts.entrySet())
            comp.append(comp.isEmpty() ? "" : ",").append(e.getKey()).append(':').append(e.getValue());
        // Locale.ROOT keeps the number format independent of the machine's locale.
        System.out.printf(java.util.Locale.ROOT, "[wave] f=%d wave=%d kind=%s total=%d comp=%s%s%n",
                g.frameCount, wave, kind, total, comp, (extra == null || extra.isEmpty()) ? "" : " " + extra);
    }

    /** Log a one-off wave event (laststand anchor, storm, …). */
    static void logEvent(Game g, String label) {
        if (!enabled) return;
        System.out.printf(java.util.Locale.ROOT, "[event] f=%d wave=%d %s%n", g.frameCount, g.wave, label);
    }
}
