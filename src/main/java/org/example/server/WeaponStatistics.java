package org.example.server;

import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.example.portmap.PacketCodec;

/** Keeps running per-weapon kill statistics in weapon-stats.properties (survives restarts) and
 *  serves client update notices from update.properties, which names the latest version, its
 *  download URL (http or https) and optional release notes. */
final class WeaponStatistics {
    static final String UPDATE_FILE_NAME = "update.properties";
    static final String WEAPON_STATS_FILE_NAME = "weapon-stats.properties";

    /** Per-IP rate limit for the weapon-stats interface. */
    static final int RATE_CAPACITY = 30;

    /** Sanity bounds: at most this many weapons per report; kills per weapon beyond this are
     *  rejected. */
    static final int MAX_WEAPONS = 64;
    static final int MAX_KILLS = 2000;

    /** Mode names by the mode index sent in a report. */
    static final String[] MODES = {"solo", "coop", "pvp", "siege"};

    private final Path dataDir;
    private final Consumer<String> logger;

    /** update.properties mtime captured on the last (re)load; -1 = nothing read yet, 0 = file
     *  absent right now. */
    private long lastUpdateTime = -1;
    private String latestVersion = "";
    private String latestUrl = "";
    private String latestNotes = "";

    /** Running counters: "{version}|{mode}|{weapon}" -> kills; the special weapon name "#"
     *  counts matches. */
    private final Map<String, Long> killCounts = new TreeMap<>();
    private final Map<InetAddress, TokenBucket> rateLimiters = new HashMap<>();
    private boolean dirty;

    /** Fallback update notice, consulted when update.properties names no version: returns
     *  {version, url, notes}, or null for none. */
    volatile Supplier<String[]> updateSource;

    WeaponStatistics(Path dataDir, Consumer<String> logger) {
        this.dataDir = dataDir;
        this.logger = logger;
        // A missing or corrupt file never blocks the server.
        Properties props = new Properties();
        // Each value is trimmed and parsed on its own, and an unparseable count drops only that
        // key. An unreadable file leaves all counters empty.
        try (Reader r = Files.newBufferedReader(dataDir.resolve(WEAPON_STATS_FILE_NAME), StandardCharsets.UTF_8)) {
            props.load(r);
            for (String key : props.stringPropertyNames()) {
                try {
                    killCounts.put(key, Long.parseLong(props.getProperty(key).trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    /** Handles update checks (type 0) and weapon statistics reports (type 1). Returns the reply
     *  to send back to {@code from}, or null for any other request type. update.properties is
     *  only reread when its mtime changed. */
    PacketCodec.PacketWriter handleRequest(PacketCodec.PacketReader request, InetAddress from, long nowMs) {
        switch (request.readUnsignedByte()) {
            case 0 -> {
                // The client's installed version is cut to 32 characters, the same bound as the
                // advertised version.
                String installed = truncate(request.readUtf(), 32);
                // This int is read to consume the field and is not used.
                request.readInt();
                checkUpdate();
                // The properties file wins when it names a version; otherwise the fallback
                // source supplies version, url and notes together.
                String version = latestVersion;
                String url = latestUrl;
                String notes = latestNotes;
                Supplier<String[]> source = updateSource;
                // The fallback applies only when the file gives no version. A file version without
                // a valid url suppresses the notice instead of falling back.
                if (version.isEmpty() && source != null) {
                    String[] fromSource = source.get();
                    if (fromSource != null) {
                        // The source array must hold three non-null strings. They get the same
                        // length bounds as the file values.
                        version = truncate(fromSource[0], 32);
                        url = truncate(fromSource[1], 400);
                        notes = truncate(fromSource[2], 300);
                    }
                }
                // Strictly newer only: equal versions and anything unparseable on either side
                // see no notice.
                boolean newer = !version.isEmpty() && !url.isEmpty() && isNewerVersion(version, installed);
                // All three strings are always written, empty when there is no notice, so the
                // reply layout never changes.
                return new PacketCodec.PacketWriter(-126)
                        .writeByte(0)
                        .writeBoolean(newer)
                        .writeUtf(newer ? version : "")
                        .writeUtf(newer ? url : "")
                        .writeUtf(newer ? notes : "");
            }
            case 1 -> {
                // This string becomes the first key field, which the saved file's header calls the
                // version. Anything but letters, digits, dots and hyphens is stripped, so it can
                // never contain the '|' separator.
                String mode = truncate(request.readUtf(), 32).replaceAll("[^0-9A-Za-z.\\-]", "");
                int modeIndex = request.readUnsignedByte();
                int count = request.readUnsignedByte();
                if (count > MAX_WEAPONS || mode.isEmpty() || modeIndex >= MODES.length) {
                    return statusReply(false);
                }
                // Entries are buffered and merged only after the whole report validates, so a
                // report is counted completely or not at all.
                List<String[]> entries = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    String weapon = request.readUtf();
                    // readShort is signed. A negative count or one above MAX_KILLS rejects the
                    // whole report.
                    int kills = request.readShort();
                    if (!weapon.matches("[A-Z0-9_]{1,24}") || kills < 0 || kills > MAX_KILLS) {
                        return statusReply(false);
                    }
                    entries.add(new String[] {weapon, String.valueOf(kills)});
                }
                // The token is taken only after validation, so rejected reports do not use up the
                // sender's quota.
                TokenBucket bucket = rateLimiters.computeIfAbsent(from,
                        ip -> new TokenBucket(RATE_CAPACITY / 3600.0, RATE_CAPACITY, nowMs));
                if (!bucket.tryConsume(1, nowMs)) {
                    return statusReply(false);
                }
                String prefix = mode + "|" + MODES[modeIndex] + "|";
                // Every accepted report counts one match, even when all its kill counts are zero.
                killCounts.merge(prefix + "#", 1L, Long::sum);
                long total = 0;
                for (String[] entry : entries) {
                    long kills = Long.parseLong(entry[1]);
                    // Zero-kill weapons create no key, so the file only lists weapons that scored.
                    if (kills != 0) {
                        killCounts.merge(prefix + entry[0], kills, Long::sum);
                        total += kills;
                    }
                }
                dirty = true;
                logger.accept("weapon stats: " + mode + " " + MODES[modeIndex] + ", "
                        + entries.size() + " weapons, " + total + " kills");
                return statusReply(true);
            }
            default -> {
                return null;
            }
        }
    }

    private static PacketCodec.PacketWriter statusReply(boolean success) {
        return new PacketCodec.PacketWriter(-126)
                .writeByte(1)
                .writeBoolean(success);
    }

    private static String truncate(String value, int max) {
        return value.length() > max ? value.substring(0, max) : value;
    }

    /** Rereads update.properties only when its mtime changed since the last read. */
    private void checkUpdate() {
        Path updateFile = dataDir.resolve(UPDATE_FILE_NAME);
        long mtime;
        try {
            // 0 stands both for a missing file and for one whose mtime cannot be read.
            mtime = Files.exists(updateFile) ? Files.getLastModifiedTime(updateFile).toMillis() : 0;
        } catch (Exception ignored) {
            mtime = 0;
        }
        if (mtime == lastUpdateTime) {
            return;
        }
        // The mtime is recorded before reading, so a failed load is not retried until the mtime
        // changes again. Until then no notice comes from the file.
        lastUpdateTime = mtime;
        // Cleared first so that a removed, emptied or unreadable file withdraws the previous
        // notice.
        latestVersion = latestUrl = latestNotes = "";
        if (mtime == 0) {
            return;
        }
        // Small bounded text file, rereads only on mtime change cadence.
        Properties props = new Properties();
        try (Reader r = Files.newBufferedReader(updateFile, StandardCharsets.UTF_8)) {
            props.load(r);
        } catch (Exception ex) {
            logger.accept("update.properties unreadable: " + ex);
            return;
        }
        latestVersion = truncate(props.getProperty("version", "").trim(), 32);
        String url = props.getProperty("url", "").trim();
        // Only http(s) links are passed on to clients.
        latestUrl = (url.startsWith("https://") || url.startsWith("http://"))
                ? truncate(url, 400) : "";
        latestNotes = truncate(props.getProperty("notes", "").trim(), 300);
        logger.accept("update notice: latest " + (latestVersion.isEmpty() ? "-" : latestVersion)
                + (latestUrl.isEmpty() ? " (no valid url)" : " at " + latestUrl));
    }

    /** Version strings are "major.minor.patch"; "newer" means strictly greater numerically
     *  part by part. Anything else on either side is not comparable. */
    static boolean isNewerVersion(String latest, String installed) {
        // Compared as numbers, not text: "1.10.0" against "1.9.3" is newer, while "1.2.0" against
        // "1.2.0" is not.
        int[] l = parseVersion(latest);
        int[] i = parseVersion(installed);
        if (l == null || i == null) {
            return false;
        }
        for (int k = 0; k < 3; k++) {
            if (l[k] != i[k]) {
                return l[k] > i[k];
            }
        }
        return false;
    }

    private static int[] parseVersion(String version) {
        String[] parts = version.trim().split("\\.");
        if (parts.length != 3) {
            return null;
        }
        int[] numbers = new int[3];
        try {
            for (int k = 0; k < 3; k++) {
                numbers[k] = Integer.parseInt(parts[k]);
            }
        } catch (NumberFormatException ex) {
            return null;
        }
        return numbers;
    }

    /** Writes the counters to weapon-stats.properties through a temporary file, if anything
     *  changed since the last save. */
    void save() {
        if (!dirty) {
            return;
        }
        dirty = false;
        Properties props = new Properties();
        killCounts.forEach((key, count) -> props.setProperty(key, String.valueOf(count)));
        try {
            Path tmp = dataDir.resolve(WEAPON_STATS_FILE_NAME + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                props.store(w, "Cragnarok weapon statistics: version|mode|WEAPON = kills, version|mode|# = matches");
            }
            // The live file is replaced only after the temporary one is fully written, so an
            // interrupted save leaves the previous counters in place.
            Files.move(tmp, dataDir.resolve(WEAPON_STATS_FILE_NAME),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            logger.accept("ERROR saving weapon statistics: " + ex);
        }
    }

    void pruneRateLimiters(long nowMs) {
        // Drops buckets that have refilled completely, so the map holds only recently active
        // senders.
        rateLimiters.values().removeIf(bucket -> bucket.isFull(nowMs));
    }

    /** Balancing view of the accumulated kill tallies: per client version and weapon mode, the
     *  number of matches and, weapon by weapon, kills, kill share and kills per match. */
    List<String> buildBalanceReport() {
        List<String> report = new ArrayList<>();
        TreeSet<String> combos = new TreeSet<>();
        for (String key : killCounts.keySet()) {
            // Stripping the weapon field leaves "{version}|{mode}". The "#" key alone is enough
            // for a combination to appear.
            combos.add(key.substring(0, key.lastIndexOf('|')));
        }
        if (combos.isEmpty()) {
            report.add("balance: no weapon statistics yet");
            return report;
        }
        for (String combo : combos) {
            long matches = killCounts.getOrDefault(combo + "|#", 0L);
            long total = 0;
            List<Map.Entry<String, Long>> weapons = new ArrayList<>();
            for (Map.Entry<String, Long> entry : killCounts.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith(combo + "|") && !key.endsWith("|#")) {
                    weapons.add(Map.entry(key.substring(combo.length() + 1), entry.getValue()));
                    total += entry.getValue();
                }
            }
            // Sorted by kills, highest first. List.sort is stable, so ties keep the TreeMap's
            // alphabetical order.
            weapons.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
            report.add(String.format(Locale.ROOT, "balance %s: %d matches, %d kills",
                    combo.replace('|', ' '), matches, total));
            report.add(String.format(Locale.ROOT, "  %-14s %8s %7s %9s",
                    "weapon", "kills", "share", "per match"));
            for (Map.Entry<String, Long> weapon : weapons) {
                // Example: 30 kills out of 120 over 10 matches prints 25.0% and 3.00. A zero total
                // or zero matches prints 0 instead of dividing.
                report.add(String.format(Locale.ROOT, "  %-14s %8d %6.1f%% %9.2f",
                        weapon.getKey(), weapon.getValue(),
                        total == 0 ? 0.0 : 100.0 * weapon.getValue() / total,
                        matches == 0 ? 0.0 : (double) weapon.getValue() / matches));
            }
        }
        return report;
    }

}
