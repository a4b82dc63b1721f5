/*
 * Moves old per-profile and per-season .properties data into the store in two phases. First every
 * file is parsed into memory, and each unreadable file is counted and logged rather than failing
 * the run. Then the whole snapshot goes to the store in a single call, after which the two source
 * directories are moved into a timestamped backup folder. Whether the import runs at all is
 * decided by the store's own flag; once that flag is set, leftover files only produce a log line.
 * A failed move does not undo an import that has already been stored.
 */
package org.example.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.example.game.Profile;

/**
 * Imports the pre-database .properties data (profiles/, ranked/season-N.properties) into the
 * store — once, with the files moved into a backup folder; afterwards their presence only
 * triggers a warning. Unreadable files are logged and skipped.
 */
final class LegacyImport {
    /**
     * Both names are resolved against the data directory and are kept as the directory names
     * inside the backup folder.
     */
    static final String PROFILES_DIR = "profiles";
    static final String RANKED_DIR = "ranked";

    /**
     * Only names of the form season-<digits>.properties count; the glob further down can also list
     * names such as "season-x.properties", which this pattern skips.
     */
    private static final Pattern SEASON_PATTERN = Pattern.compile("season-(\\d+)\\.properties");

    private LegacyImport() {}

    /** Imports when old data exists and the store has never imported; if it has imported before,
     *  only warns. Returns true when an import happened. */
    static boolean importLegacyData(Path dataDir, Store store, Consumer<String> log) throws IOException {
        Path profilesDir = dataDir.resolve(PROFILES_DIR);
        Path rankedDir = dataDir.resolve(RANKED_DIR);
        // At least one .properties file must exist in either directory; an empty or missing
        // directory counts as no old data, and the store is not consulted.
        boolean oldDataExists = hasProfileFiles(profilesDir) || hasProfileFiles(rankedDir);
        if (!oldDataExists) return false;
        if (store.hasLegacyImport()) {
            log.accept("old data files in " + dataDir.toAbsolutePath().normalize()
                    + " (" + PROFILES_DIR + "/, " + RANKED_DIR + "/) were imported before and are not"
                    + " read; move them away to silence this line");
            return false;
        }

        // --- read the old files (no writes yet) ---
        var profiles = new ArrayList<Profile>();
        // Counts skipped files across profiles, ranked state and seasons, for the summary line.
        int unreadable = 0;
        if (Files.isDirectory(profilesDir)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(profilesDir, "*.properties")) {
                for (Path file : files) {
                    // Any exception, including a parse error, skips only this file, so one bad
                    // file does not stop the import.
                    try {
                        Profile profile = Profile.load(file);
                        // skip files whose id doesn't match the file name or that have no key hash
                        if (!file.getFileName().toString().equals(profile.profileId + ".properties")
                                || profile.keyHash.isEmpty()) throw new IOException("id or key hash missing");
                        profiles.add(profile);
                    } catch (IOException | RuntimeException e) {
                        unreadable++;
                        log.accept("ERROR: import: profile " + file.getFileName() + " cannot be read ("
                                + e.getMessage() + "), skipped; it stays in the backup");
                    }
                }
            }
        }
        Store.RankedState state = null;
        var ratingsBySeason = new TreeMap<Integer, Map<String, ColorUtil.Artifact>>();
        var pairsBySeason = new HashMap<Integer, Store.PairCaps>();
        if (Files.isDirectory(rankedDir)) {
            Path stateFile = rankedDir.resolve("state.properties");
            if (Files.exists(stateFile)) {
                try {
                    Properties p = loadProperties(stateFile);
                    // Missing keys default to season 1 and start 0, and the season is clamped to
                    // at least 1; a malformed number leaves state null.
                    state = new Store.RankedState(
                            Math.max(1, Integer.parseInt(p.getProperty("season", "1").trim())),
                            Long.parseLong(p.getProperty("start", "0").trim()));
                } catch (IOException | RuntimeException e) {
                    unreadable++;
                    log.accept("ERROR: import: ranked state.properties cannot be read ("
                            + e.getMessage() + "), skipped");
                }
            }
            try (DirectoryStream<Path> files = Files.newDirectoryStream(rankedDir, "season-*.properties")) {
                for (Path file : files) {
                    Matcher m = SEASON_PATTERN.matcher(file.getFileName().toString());
                    if (!m.matches()) continue;
                    int season = Integer.parseInt(m.group(1));
                    try {
                        Properties p = loadProperties(file);
                        // A TreeMap keeps the seasons in ascending order.
                        ratingsBySeason.put(season, readProfiles(p));
                        pairsBySeason.put(season, readPairs(p));
                    } catch (IOException | RuntimeException e) {
                        unreadable++;
                        log.accept("ERROR: import: ranked " + file.getFileName() + " cannot be read ("
                                + e.getMessage() + "), skipped; it stays in the backup");
                    }
                }
            }
        }

        // --- write: into the store, then the old files are moved into the backup folder ---
        Path target = dataDir.resolve("backup-before-sqlite-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
        // The store is written before anything is moved, so if importLegacy throws, the old files
        // stay where they were. The backup name's second-resolution timestamp keeps each run's
        // folder separate.
        store.importLegacy(new Store.LegacySnapshot(profiles, state, ratingsBySeason, pairsBySeason,
                dataDir.toAbsolutePath().normalize().toString()));
        // Sums the ratings over all seasons, e.g. two seasons with 3 and 5 ratings give 8.
        int rankedProfiles = ratingsBySeason.values().stream().mapToInt(Map::size).sum();
        log.accept("imported the old data files into the database: " + profiles.size() + " profiles, "
                + ratingsBySeason.size() + " ranked seasons with " + rankedProfiles + " ratings"
                + (unreadable > 0 ? ", " + unreadable + " unreadable files skipped" : ""));
        // Also creates missing parents and does nothing if the folder already exists.
        Files.createDirectories(target);
        for (Path dir : new Path[]{profilesDir, rankedDir}) {
            if (!Files.exists(dir)) continue;
            try {
                // Moves the whole directory under its own name, e.g. profiles becomes
                // backup-before-sqlite-…/profiles.
                Files.move(dir, target.resolve(dir.getFileName()));
            } catch (IOException e) {
                // the data is in the database, the files stay behind unused
                log.accept("ERROR: import: cannot move " + dir + " to " + target + " (" + e
                        + "); the database has the data, the old files are ignored from now on");
            }
        }
        log.accept("the old files are kept as a backup in " + target.toAbsolutePath().normalize());
        return true;
    }

    /**
     * Stops at the first matching entry instead of listing the whole directory.
     */
    private static boolean hasProfileFiles(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return false;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.properties")) {
            return files.iterator().hasNext();
        }
    }

    private static Map<String, ColorUtil.Artifact> readProfiles(Properties p) {
        var result = new HashMap<String, ColorUtil.Artifact>();
        for (String key : p.stringPropertyNames()) {
            if (!key.startsWith("e.")) continue;
            // The limit of -1 keeps trailing empty fields, so an empty name stays in place. The
            // nine fields are name, hero, rating, deviation, volatility, matches, wins, peak and
            // lastDay. Fewer fields throw, and the caller skips the whole season file.
            String[] f = p.getProperty(key).split("\\|", -1);
            // The key after "e." is the rating's id.
            var a = new ColorUtil.Artifact(key.substring(2));
            a.name = f[0];
            a.hero = Integer.parseInt(f[1]);
            a.rating = Double.parseDouble(f[2]);
            a.deviation = Double.parseDouble(f[3]);
            a.volatility = Double.parseDouble(f[4]);
            a.matches = Integer.parseInt(f[5]);
            a.wins = Integer.parseInt(f[6]);
            a.peak = Integer.parseInt(f[7]);
            a.lastDay = Long.parseLong(f[8]);
            result.put(a.id, a);
        }
        return result;
    }

    private static Store.PairCaps readPairs(Properties p) {
        // Without "pairs.day", the day defaults to Long.MIN_VALUE.
        long day = Long.parseLong(p.getProperty("pairs.day", String.valueOf(Long.MIN_VALUE)).trim());
        var counts = new TreeMap<String, Integer>();
        // Entries are "key=count" separated by commas, split at the last '=', so "a=b=3" yields
        // key "a=b" with count 3. Entries with no '=' or an empty key, including the single empty
        // entry of a missing property, are skipped.
        for (String entry : p.getProperty("pairs", "").split(",")) {
            int cut = entry.lastIndexOf('=');
            if (cut <= 0) continue;
            counts.put(entry.substring(0, cut).trim(), Integer.parseInt(entry.substring(cut + 1).trim()));
        }
        return new Store.PairCaps(day, counts);
    }

    private static Properties loadProperties(Path file) throws IOException {
        var properties = new Properties();
        // Reading through a UTF-8 reader avoids the ISO-8859-1 decoding that Properties.load
        // applies to a raw stream.
        try (var reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

}
