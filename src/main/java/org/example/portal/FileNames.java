package org.example.portal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The release files in the downloads folder, named by version: cragnarok-1.4.2.jar (the game),
 * cragnarok-launcher-1.4.2.jar, cragnarok-1.4.2-setup.exe or .msi (the installer) and
 * cragnarok-1.4.2.zip. The release with the highest version is the latest.
 */
final class FileNames {
    private static final Pattern RELEASE_FILE = Pattern.compile(
            "cragnarok-(launcher-)?(\\d+(?:\\.\\d+)*)(-setup)?\\.(jar|exe|msi|zip)");

    /** checksum is the SHA-256 in hex, label the file name. */
    record Asset(String url, String sha256, long size, String version, String label) {
        String checksum() { return sha256; }
    }

    /** build is the time of the newest file as yyyyMMddHHmm (UTC), date its ISO day. */
    record Release(String version, String build, String date, Asset game, Asset launcher, Asset installer, Asset zip) {}

    private final Path downloads;
    /** SHA-256 by file name, size and time, so each file is hashed once. */
    private final Map<String, String> hashes = new HashMap<>();

    FileNames(Path downloads) { this.downloads = downloads; }

    /** Plain file names only: letters, digits, '.', '_' and '-', no leading dot, at most 128 long. */
    static boolean isSafe(String name) {
        return name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]{0,127}");
    }

    /** The release the game updates to; the pages offer the same one. */
    Release current() { return latest(); }

    synchronized Release latest() {
        if (downloads == null || !Files.isDirectory(downloads)) return null;
        List<Path> files;
        try (Stream<Path> stream = Files.list(downloads)) {
            files = stream.filter(Files::isRegularFile).toList();
        } catch (IOException e) {
            return null;
        }
        String version = files.stream().map(f -> RELEASE_FILE.matcher(f.getFileName().toString()))
                .filter(Matcher::matches).map(m -> m.group(2)).max(FileNames::compareVersions).orElse(null);
        if (version == null) return null;
        Asset game = null, launcher = null, installer = null, zip = null;
        long newest = 0;
        for (Path file : files) {
            Matcher m = RELEASE_FILE.matcher(file.getFileName().toString());
            if (!m.matches() || !m.group(2).equals(version)) continue;
            Asset asset = asset(file, version);
            if (asset == null) continue;
            try {
                newest = Math.max(newest, Files.getLastModifiedTime(file).toMillis());
            } catch (IOException ignored) {
                // the asset was read a moment ago; its time only dates the release
            }
            boolean isLauncher = m.group(1) != null;
            switch (m.group(4)) {
                case "zip" -> zip = asset;
                case "exe", "msi" -> installer = asset;
                default -> {
                    if (isLauncher) launcher = asset;
                    else game = asset;
                }
            }
        }
        Instant time = Instant.ofEpochMilli(newest);
        return new Release(version, DateTimeFormatter.ofPattern("yyyyMMddHHmm").withZone(ZoneOffset.UTC).format(time),
                time.atZone(ZoneOffset.UTC).toLocalDate().toString(), game, launcher, installer, zip);
    }

    private Asset asset(Path file, String version) {
        try {
            long size = Files.size(file);
            String name = file.getFileName().toString();
            String key = name + ":" + size + ":" + Files.getLastModifiedTime(file).toMillis();
            String sha256 = hashes.get(key);
            if (sha256 == null) {
                sha256 = PasswordHash.sha256Hex(Files.readAllBytes(file));
                hashes.put(key, sha256);
            }
            return new Asset("/downloads/" + name, sha256, size, version, name);
        } catch (IOException e) {
            return null;
        }
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Long.parseLong(x[i]) : 0, q = i < y.length ? Long.parseLong(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }
}
