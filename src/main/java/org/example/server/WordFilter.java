package org.example.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Profanity filter for nicknames and chat text: one compiled, case-insensitive word pattern,
 * applied at word starts (so "Scunthorpe" survives "cunt"). The word list can be loaded from a
 * file (one word per line, # comments); otherwise the built-in list is used.
 */
final class WordFilter {
    /** Built-in list of words. */
    static final List<String> DEFAULT_WORDS = List.of(
            "fuck", "shit", "cunt", "bitch", "nigger", "nigga", "faggot", "retard",
            "hurensohn", "fotze", "wichser", "missgeburt", "schlampe", "spast", "schwuchtel", "neger");

    /**
     * Null when no usable word survived. containsBadWord then returns false, and sanitize skips
     * the replacement.
     */
    private final Pattern pattern;

    WordFilter(Collection<String> words) {
        var alternation = new StringBuilder();
        for (String word : words) {
            // Blank lines and lines starting with # are skipped, so a file holding only comments
            // leaves the filter with no pattern.
            word = word.trim().toLowerCase(java.util.Locale.ROOT);
            if (word.isEmpty() || word.startsWith("#")) continue;
            if (!alternation.isEmpty()) alternation.append('|');
            // Quoted so that each entry matches literally and regex metacharacters in the list
            // have no effect.
            alternation.append(Pattern.quote(word));
        }
        // (?<![\p{L}\p{N}]) is a Unicode-aware word-start check; the match then runs on to the
        // end of the word, so the whole word containing a listed stem is caught.
        pattern = alternation.isEmpty() ? null : Pattern.compile(
                "(?<![\\p{L}\\p{N}])(?:" + alternation + ")[\\p{L}\\p{N}]*",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /** Loads the word list from the file if present, otherwise the built-in list. */
    static WordFilter fromFile(Path file, Consumer<String> log) {
        // A missing or unreadable file falls back to the built-in list and never stops startup.
        if (Files.isRegularFile(file)) {
            try {
                List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
                log.accept("word filter: " + file.toAbsolutePath());
                return new WordFilter(lines);
            } catch (IOException e) {
                log.accept("cannot read " + file + " (" + e + "), using the built-in word filter");
            }
        }
        return new WordFilter(DEFAULT_WORDS);
    }

    boolean containsBadWord(String text) {
        return pattern != null && pattern.matcher(text).find();
    }

    /** Cleans a client string for display/broadcast: tabs and line breaks become spaces, other
     *  control and format characters are dropped, bad words become {@code ***}, capped at [maxLength]. */
    String sanitize(String text, int maxLength) {
        var clean = new StringBuilder(Math.min(text.length(), maxLength * 2));
        // Stops after 2 * maxLength kept characters, so long input is not copied in full. The
        // extra room covers trimming and "***" replacements that shorten the text before the final
        // cut.
        for (int i = 0; i < text.length() && clean.length() < maxLength * 2; i++) {
            char c = text.charAt(i);
            if (c == '\t' || c == '\n' || c == '\r') clean.append(' ');
            else if (!Character.isISOControl(c) && Character.getType(c) != Character.FORMAT) clean.append(c);
        }
        String result = clean.toString().trim();
        // Matching runs after control and format characters are removed, so an invisible format
        // character inside a word cannot split it from the pattern.
        if (pattern != null) result = pattern.matcher(result).replaceAll("***");
        if (result.length() > maxLength) {
            // don't split a surrogate pair at the cut
            result = result.substring(0,
                    Character.isHighSurrogate(result.charAt(maxLength - 1)) ? maxLength - 1 : maxLength).trim();
        }
        return result;
    }
}
