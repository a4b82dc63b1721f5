package org.example.hud;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

/**
 * The training profile, kept in training.properties: per-station medals and best
 * times, the hint switch, which first-use hints are known and seen, and whether
 * training was offered.
 */
final class TrainingProfile {
    /** Medal tiers. */
    static final int MEDAL_NONE = 0, MEDAL_BRONZE = 1, MEDAL_SILVER = 2, MEDAL_GOLD = 3;

    private static final String PROFILE_FILE_NAME = "training.properties";

    private static Path profilePath() {
        return GameSettings.settingsHome().resolve(PROFILE_FILE_NAME);
    }

    /**
     * There is one slot per station, and load and save walk all 15.
     */
    final int[] medals = new int[15];
    final float[] bestTimes = new float[15];
    boolean offered;
    boolean hintsEnabled = true;
    /** Bit field of known hints. */
    long hintsKnown;
    /** Bit field of hints already seen. */
    long hintsSeen;
    private boolean loaded;
    /** The profile file exists but could not be read, so save leaves it untouched. */
    private boolean unreadable;
    /** Changed since the last save (the training screens mark it before they save). */
    boolean dirty;

    void load() {
        if (loaded) {
            return;
        }
        // The flag is set before reading, so a missing or unreadable file is not retried and the
        // defaults stay for the session.
        loaded = true;
        Arrays.fill(bestTimes, 0f);
        Properties p = new Properties();
        try (Reader reader = Files.newBufferedReader(profilePath(), StandardCharsets.UTF_8)) {
            p.load(reader);
        } catch (Exception first) {
            // missing or unreadable file: all defaults stand, but an existing file is not overwritten
            unreadable = Files.exists(profilePath());
            if (unreadable) {
                System.err.println("Could not read the training profile: " + first);
            }
            return;
        }
        // Missing keys differ: offered stays off unless the value is exactly "true", and hints
        // stay on unless it is exactly "false".
        offered = "true".equals(p.getProperty("offered"));
        hintsEnabled = !"false".equals(p.getProperty("hints"));
        hintsKnown = parseHintBits(p.getProperty("hints.known"));
        hintsSeen = parseHintBits(p.getProperty("hints.seen"));
        for (int i = 0; i < medals.length; i++) {
            // Medals go through the long parser and are then clamped, so 7 reads as gold and −2 as
            // none.
            medals[i] = Math.clamp((int) parseHintBits(p.getProperty("station." + i + ".medal")), MEDAL_NONE, MEDAL_GOLD);
            try {
                bestTimes[i] = Math.max(0f, Float.parseFloat(p.getProperty("station." + i + ".best", "0")));
            } catch (NumberFormatException bad) {
                bestTimes[i] = 0f;
            }
        }
    }

    /** Parses a long value, 0 when missing or malformed. */
    private static long parseHintBits(String value) {
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException bad) {
            return 0L;
        }
    }

    void save() {
        if (unreadable) {
            System.err.println("The training profile could not be read, so it is not overwritten");
            return;
        }
        dirty = false;
        Properties p = new Properties();
        p.setProperty("offered", String.valueOf(offered));
        p.setProperty("hints", String.valueOf(hintsEnabled));
        p.setProperty("hints.known", String.valueOf(hintsKnown));
        p.setProperty("hints.seen", String.valueOf(hintsSeen));
        for (int i = 0; i < medals.length; i++) {
            // Stations without a medal are left out, so their best time reads back as 0.
            if (medals[i] != MEDAL_NONE) {
                p.setProperty("station." + i + ".medal", String.valueOf(medals[i]));
                // Locale.ROOT keeps a '.' decimal point that Float.parseFloat reads back. For
                // example, 12.3456 is stored as "12.35".
                p.setProperty("station." + i + ".best", String.format(Locale.ROOT, "%.2f", bestTimes[i]));
            }
        }
        try {
            Files.createDirectories(profilePath().getParent());
            try (Writer writer = Files.newBufferedWriter(profilePath(), StandardCharsets.UTF_8)) {
                p.store(writer, "Cragnarok training ground and first-use hints");
            }
        } catch (Exception e) {
            System.err.println("Could not save the training profile: " + e);
        }
    }

    /**
     * Records a finished run: keeps the best time and the best medal. Returns true
     * when the station had no medal yet or the time improved.
     */
    boolean recordResult(int station, int medal, float time) {
        load();
        // This is computed before the medal update, so "no medal" means before this run. The 0.005
        // margin matches the two stored decimals: against a best of 12.35, a time of 12.346 does
        // not count.
        boolean improved = medals[station] == MEDAL_NONE || time < bestTimes[station] - 0.005f;
        if (medal > medals[station]) {
            medals[station] = medal;
        }
        if (improved) {
            bestTimes[station] = time;
        }
        // The medal is compared after the update, so any medal equal to or above the stored one
        // triggers a save.
        if (improved || medal >= medals[station]) {
            save();
        }
        return improved;
    }

    /** Medal counts as {gold, silver, bronze}. */
    int[] countMedals() {
        load();
        int[] counts = new int[3];
        for (int medal : medals) {
            if (medal > MEDAL_NONE) {
                // 3 − medal maps gold to 0, silver to 1 and bronze to 2.
                counts[3 - medal]++;
            }
        }
        return counts;
    }

    /** Clears the known and seen hint bits and saves. */
    void reset() {
        // Loading first keeps save from overwriting stored medals with empty arrays. Medals, times
        // and the offered and hints switches are kept.
        load();
        hintsSeen = 0L;
        hintsKnown = 0L;
        save();
    }
}
