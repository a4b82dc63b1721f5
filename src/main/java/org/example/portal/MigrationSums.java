package org.example.portal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Builds and checks atlas.sum in the h1: format.
 *
 * <p>Files are sorted by name. Per file, MHS = base64 of the SHA-256 over the names and contents
 * of all files up to and including this one; atlas.sum has one "name h1:MHS" line per file;
 * TSD = base64(SHA-256(concatenation over all files of filename || MHS)); the first line of
 * atlas.sum is "h1:TSD".
 */
public final class MigrationSums {

    private MigrationSums() {}

    /** Generates the full content of atlas.sum from the file contents. */
    public static String computeSum(Map<String, byte[]> files) {
        // This digest is never reset, so each MHS covers all files so far. For a.sql and b.sql,
        // b's MHS hashes name a, content a, name b, content b.
        MessageDigest perFile = sha256Digest();
        Base64.Encoder base64 = Base64.getEncoder();
        StringBuilder lines = new StringBuilder();
        MessageDigest allFiles = sha256Digest();
        // The TreeMap fixes the order by String ordering, whatever order the given map has.
        for (Map.Entry<String, byte[]> file : new TreeMap<>(files).entrySet()) {
            perFile.update(file.getKey().getBytes(StandardCharsets.UTF_8));
            perFile.update(file.getValue());
            // clone, because digest() would reset the MessageDigest
            String mhs = base64.encodeToString(cloneAndDigest(perFile));
            lines.append(file.getKey()).append(" h1:").append(mhs).append('\n');
            allFiles.update(file.getKey().getBytes(StandardCharsets.UTF_8));
            allFiles.update(mhs.getBytes(StandardCharsets.UTF_8));
        }
        // allFiles is not used again, so digest() resetting it does no harm. The total hash line
        // comes first.
        return "h1:" + base64.encodeToString(allFiles.digest()) + "\n" + lines;
    }

    private static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // every JDK has SHA-256
        }
    }

    private static byte[] cloneAndDigest(MessageDigest digest) {
        try {
            return ((MessageDigest) digest.clone()).digest();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e); // the JDK's SHA-256 is cloneable
        }
    }

    /** Reads all .sql files of a directory as name to contents. */
    public static Map<String, byte[]> readSqlFiles(Path dir) throws IOException {
        Map<String, byte[]> files = new TreeMap<>();
        // Only direct entries of the directory are read. atlas.sum itself is skipped because it
        // does not end in .sql.
        try (Stream<Path> paths = Files.list(dir)) {
            for (Path p : paths.filter(path -> path.getFileName().toString().endsWith(".sql"))
                    .toList()) {
                files.put(p.getFileName().toString(), Files.readAllBytes(p));
            }
        }
        return files;
    }

    /** Parses atlas.sum content into the list of covered migration file names. */
    public static List<String> parseSum(String sum) {
        List<String> files = new ArrayList<>();
        for (String line : sum.split("\n")) {
            line = line.trim();
            // The header "h1:TSD" has no " h1:" and is skipped. lastIndexOf keeps a name that
            // itself contains " h1:" whole.
            int hash = line.lastIndexOf(" h1:");
            if (hash > 0) files.add(line.substring(0, hash));
        }
        return files;
    }

    /** Checks or writes atlas.sum and returns the exit code. */
    static int checkOrWriteSum(String mode, Path sqlDir) throws IOException {
        String expected = computeSum(readSqlFiles(sqlDir));
        Path sumFile = sqlDir.resolve("atlas.sum");
        // Any other mode only checks and never writes.
        if (mode.equals("atlas-sum")) {
            Files.writeString(sumFile, expected);
            System.out.println("wrote " + sumFile + " (" + parseSum(expected).size()
                    + " migrations)");
            return 0;
        }
        // A missing atlas.sum compares as "", which never equals the expected text because that
        // starts with "h1:", so the check exits 1.
        String existing = Files.exists(sumFile) ? Files.readString(sumFile) : "";
        if (existing.equals(expected)) {
            System.out.println(sumFile + " is up to date");
            return 0;
        }
        System.out.println(sumFile + " does not match the migration files. Expected:\n" + expected);
        return 1;
    }
}
