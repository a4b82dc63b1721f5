package org.example.hud;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The local player's lifetime stats: counters the achievements read, personal-best records with
 * the time they were set, achievement unlock times and the history of booked matches. Kept in
 * {@code stats.properties} in the settings folder ({@code -Dcragnarok.home}, else ~/.cragnarok).
 */
final class StatsStore {

    /** One booked match as the chronicle lists it. */
    record StatRecord(long timestamp, int mode, String world, int map, int result, int place, int participants,
                      int kills, int deaths, int assists, int damage, int score, int wave, int duration, int hero) {}

    /** Matches kept in the history; older ones drop off. */
    static final int HISTORY_LIMIT = 100;
    /** Seconds between saves of changed stats while playing. */
    static final float SAVE_INTERVAL = 30f;

    final Map<String, Long> counters = new TreeMap<>();
    final Map<String, Double> bests = new TreeMap<>();
    /** When each best was set (epoch millis). */
    final Map<String, Long> stamps = new TreeMap<>();
    final Map<String, Long> unlockTimes = new TreeMap<>();
    final List<StatRecord> history = new ArrayList<>();
    /** Whether match stats are shared with the server; also whether spectators may join. */
    boolean shared, enabled;
    boolean spectating;
    /** Assists booked but not yet reported. */
    boolean pendingAssists;
    /** The game version of the last start, for the what's-new notice. */
    String lastVersion = "";
    private boolean dirty, loaded;
    private float saveTimer;

    static Path path() {
        String home = System.getProperty("cragnarok.home");
        return (home != null ? Path.of(home) : Path.of(System.getProperty("user.home"), ".cragnarok")).resolve("stats.properties");
    }

    long get(String counter) { return counters.getOrDefault(counter, 0L); }

    void add(String counter, long amount) {
        counters.merge(counter, amount, Long::sum);
        dirty = true;
    }

    /** Raises a counter to {@code value} if it is higher. */
    void keepMax(String counter, int value) {
        if (value > get(counter)) {
            counters.put(counter, (long) value);
            dirty = true;
        }
    }

    /** Keeps {@code value} as the best of {@code id} if it beats the old one (smaller when {@code lower}). */
    boolean submitRecord(String id, double value, boolean lower, long when) {
        Double old = bests.get(id);
        if (old != null && (lower ? value >= old : value <= old)) return false;
        bests.put(id, value);
        stamps.put(id, when);
        dirty = true;
        return true;
    }

    boolean isUnlocked(String id) { return unlockTimes.containsKey(id); }

    void setUnlocked(String id, long when) {
        unlockTimes.putIfAbsent(id, when);
        dirty = true;
    }

    /** Books a match into the history. */
    void add(StatRecord record) {
        history.add(record);
        while (history.size() > HISTORY_LIMIT) history.remove(0);
        if (record.assists() > 0) pendingAssists = true;
        dirty = true;
    }

    void setEnabled(boolean enabled) { this.enabled = enabled; }
    void setSpectating(boolean spectating) { this.spectating = spectating; }

    void setShared(boolean shared) {
        this.shared = shared;
        dirty = true;
        flush();
    }

    void setLastVersion(String version) {
        lastVersion = version;
        dirty = true;
        flush();
    }

    /** Saves changed stats now and then while the game runs. */
    void update(float dt) {
        saveTimer += dt;
        if (saveTimer >= SAVE_INTERVAL) {
            saveTimer = 0f;
            flush();
        }
    }

    /** Saves if anything changed since the last save. */
    void flush() {
        if (dirty) save();
    }

    /** Loads once; later calls keep what is in memory. */
    void refresh() {
        if (!loaded) load();
    }

    void reload() { load(); }

    /** Reads the file; a missing or unreadable file leaves the stats empty. */
    void load() {
        loaded = true;
        Properties p = new Properties();
        Path file = path();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                p.load(reader);
            } catch (IOException | IllegalArgumentException bad) {
                System.err.println("Could not read " + file + ": " + bad.getMessage());
            }
        }
        counters.clear();
        bests.clear();
        stamps.clear();
        unlockTimes.clear();
        history.clear();
        for (String key : p.stringPropertyNames()) {
            String value = p.getProperty(key);
            try {
                if (key.startsWith("count.")) counters.put(key.substring(6), Long.parseLong(value));
                else if (key.startsWith("best.")) bests.put(key.substring(5), Double.parseDouble(value));
                else if (key.startsWith("stamp.")) stamps.put(key.substring(6), Long.parseLong(value));
                else if (key.startsWith("unlock.")) unlockTimes.put(key.substring(7), Long.parseLong(value));
            } catch (NumberFormatException ignored) {
                // A hand-edited value that is no number is dropped.
            }
        }
        for (int i = 0; p.containsKey("match." + i); i++) {
            String[] f = p.getProperty("match." + i).split(",", -1);
            try {
                history.add(new StatRecord(Long.parseLong(f[0]), Integer.parseInt(f[1]), f[2], Integer.parseInt(f[3]),
                        Integer.parseInt(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6]), Integer.parseInt(f[7]),
                        Integer.parseInt(f[8]), Integer.parseInt(f[9]), Integer.parseInt(f[10]), Integer.parseInt(f[11]),
                        Integer.parseInt(f[12]), Integer.parseInt(f[13]), Integer.parseInt(f[14])));
            } catch (RuntimeException ignored) {
                // A damaged history line is dropped.
            }
        }
        shared = Boolean.parseBoolean(p.getProperty("shared", "false"));
        lastVersion = p.getProperty("lastVersion", "");
        dirty = false;
    }

    /** Writes the file; a failed write is only reported. */
    void save() {
        Properties p = new Properties();
        counters.forEach((k, v) -> p.setProperty("count." + k, Long.toString(v)));
        bests.forEach((k, v) -> p.setProperty("best." + k, Double.toString(v)));
        stamps.forEach((k, v) -> p.setProperty("stamp." + k, Long.toString(v)));
        unlockTimes.forEach((k, v) -> p.setProperty("unlock." + k, Long.toString(v)));
        for (int i = 0; i < history.size(); i++) {
            StatRecord r = history.get(i);
            p.setProperty("match." + i, String.join(",", Long.toString(r.timestamp()), "" + r.mode(),
                    r.world().replace(",", ""), "" + r.map(), "" + r.result(), "" + r.place(), "" + r.participants(),
                    "" + r.kills(), "" + r.deaths(), "" + r.assists(), "" + r.damage(), "" + r.score(),
                    "" + r.wave(), "" + r.duration(), "" + r.hero()));
        }
        p.setProperty("shared", Boolean.toString(shared));
        p.setProperty("lastVersion", lastVersion);
        Path file = path();
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                p.store(writer, "Cragnarok stats");
            }
            dirty = false;
        } catch (IOException e) {
            System.err.println("Could not save " + file + ": " + e.getMessage());
        }
    }
}
