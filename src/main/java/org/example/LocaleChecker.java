package org.example;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.example.hud.KeyNames;

/**
 * Verifies that the two language bundles (i18n/de.properties and i18n/en.properties)
 * contain the same keys, that the placeholders inside the values match, that no value is
 * blank in only one language and that every {key:ACTION} token names a known action.
 * <p>
 * Usage: <code>--check-i18n [assets-dir]</code>. Exit code 0 = everything consistent, otherwise
 * the differences are listed.
 */
public final class LocaleChecker {

    private LocaleChecker() {}

    /**
     * This is a stand-alone entry point, so the assets directory is args[0] and defaults to
     * "assets". The exit code is 0 only when no problem is found.
     */
    public static void run(String[] args) throws Exception {
        System.exit(checkBundles(Path.of(args.length > 0 ? args[0] : "assets")) == 0 ? 0 : 1);
    }

    /** positional placeholders ({0}..{9}) and action references ({key:ACTION}) */
    private static final Pattern KEY_TOKEN_PATTERN =
            Pattern.compile("\\{\\d}|\\{key:[^}]*}");

    /** @return number of problems found (0 = spotless) */
    public static int checkBundles(Path assets) throws Exception {
        // A missing or unreadable file throws instead of returning zero problems.
        Properties de = loadProperties(assets.resolve("i18n/de.properties"));
        Properties en = loadProperties(assets.resolve("i18n/en.properties"));

        int problems = 0;

        // The sorted set removes duplicate keys and keeps the report order stable.
        TreeSet<String> allKeys = new TreeSet<>(de.stringPropertyNames());
        allKeys.addAll(en.stringPropertyNames());

        for (String key : allKeys) {
            String deVal = de.getProperty(key);
            String enVal = en.getProperty(key);
            // A key missing on one side counts once and skips the remaining checks.
            if (deVal == null) {
                System.out.println("missing in de: " + key);
                problems++;
                continue;
            }
            if (enVal == null) {
                System.out.println("missing in en: " + key);
                problems++;
                continue;
            }
            // Sets are compared, so order and repetition do not matter: "{0} {1}" matches "{1} {0}
            // {1}".
            if (!extractPlaceholders(deVal).equals(extractPlaceholders(enVal))) {
                System.out.println("placeholders differ: " + key
                        + "  de " + extractPlaceholders(deVal)
                        + "  en " + extractPlaceholders(enVal));
                problems++;
            }
            // One key can add several problems, for example a placeholder mismatch and a blank
            // value.
            if (deVal.isBlank() != enVal.isBlank()) {
                System.out.println("empty in one language: " + key);
                problems++;
            }
            // {key:ACTION}: the action must be known to KeyNames
            for (String token : extractPlaceholders(deVal)) {
                // Only German tokens are checked here; an unknown action that appears only in
                // English shows up only as a placeholder difference.
                if (token.startsWith("{key:")) {
                    // The code drops "{key:" (5 chars) and the closing brace, so "{key:jump}"
                    // becomes "jump".
                    String action = token.substring(5, token.length() - 1);
                    if (!KeyNames.isValidKey(action)) {
                        System.out.println("unknown key token: " + key + "  " + token);
                        problems++;
                    }
                }
            }
        }

        System.out.println(allKeys.size() + " keys, "
                + (problems == 0 ? "de and en match" : problems + " problem(s)"));
        return problems;
    }

    /** all placeholder tokens of a value: positions plus key references ({key:ACTION}) */
    private static TreeSet<String> extractPlaceholders(String s) {
        TreeSet<String> result = new TreeSet<>();
        // Only single-digit {0}..{9} tokens match, the same range that substitution replaces.
        Matcher m = KEY_TOKEN_PATTERN.matcher(s);
        while (m.find()) {
            result.add(m.group());
        }
        return result;
    }

    private static Properties loadProperties(Path file) throws Exception {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

}
