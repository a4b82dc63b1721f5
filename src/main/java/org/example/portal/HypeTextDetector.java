package org.example.portal;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Finds hype words, stock phrases and marking typical of generated texts. */
public final class HypeTextDetector {

    private HypeTextDetector() {}

    // Matched case-insensitively as whole words by findIssues.
    private static final String[] HYPE_WORDS = {
        "epic", "epische", "episch", "immersive", "immersiv", "seamless", "seamlessly", "nahtlos",
        "unleash", "entfessel", "elevate", "delve", "tapestry", "testament", "game-changer", "game changer",
        "cutting-edge", "revolutionary", "revolutionär", "bahnbrechend", "groundbreaking",
        "stunning", "atemberaubend", "breathtaking", "robust", "leverage", "vibrant",
        "embark", "thrilled", "excited to", "boasts", "myriad", "plethora",
        "effortless", "mühelos", "next-level", "ever-evolving", "unforgettable", "unvergesslich",
        "unparalleled", "beispiellos", "masterfully", "meisterhaft", "journey",
        "adventure awaits", "awesome", "amazing", "incredible", "unglaublich", "fantastisch",
        "spannende", "spielerlebnis", "gaming experience",
        "experience like never before", "wie nie zuvor", "noch nie dagewesen",
        "enhanced", "optimized experience", "state-of-the-art", "hochmodern", "ultimate experience",
        "blast"
    };

    // Matched case-insensitively as plain substrings by findIssues.
    private static final String[] STOCK_PHRASES = {
        "dive into", "dive in", "tauche ein", "tauchen sie ein", "taucht ein",
        "to the next level", "auf ein neues level", "auf das nächste level",
        "whether you're", "whether you are", "ob du nun",
        "get ready", "macht euch bereit", "mach dich bereit",
        "we're excited", "wir freuen uns", "look no further",
        "in the realm of", "at its core", "it's worth noting", "it is worth noting",
        "a new era", "eine neue ära", "unlock the power", "buckle up",
        "brace yourself", "haltet euch fest", "a must", "ein muss", "like never before"
    };

    // "not just/only ... but" and "nicht nur ... sondern"
    private static final Pattern NOT_JUST_PATTERN = Pattern.compile(
        "\\b(not (just|only)\\b.*\\bbut\\b|nicht nur\\b.*\\bsondern)", Pattern.CASE_INSENSITIVE);

    /** The longest text, in characters, that passes. */
    public static final int MAX_LENGTH = 260;

    /** The plain-form issues in a text, as short reasons. Empty means the text passes. */
    public static List<String> findIssues(String text) {
        List<String> issues = new ArrayList<>();
        // Lowercasing uses the root locale. The words and phrases are all lowercase so they can
        // match.
        String lower = text.toLowerCase(java.util.Locale.ROOT);
        for (String word : HYPE_WORDS) {
            // the word must not be part of a longer word
            Pattern p = Pattern.compile("(?<![\\p{L}])" + Pattern.quote(word) + "(?![\\p{L}])");
            if (p.matcher(lower).find()) issues.add("hype word \"" + word + "\"");
        }
        for (String phrase : STOCK_PHRASES) {
            // Plain substrings overlap: "dive into" reports both "dive into" and "dive in".
            if (lower.contains(phrase)) issues.add("stock phrase \"" + phrase + "\"");
        }
        if (text.indexOf('\u2014') >= 0) // any em dash counts
            issues.add("em dash (use a comma, colon or full stop)");
        // Only dashes with a space on each side count, en dashes and hyphens together. "a - b – c"
        // counts 2 and is flagged; "well-known" counts 0.
        long separatorDashes = countSpacedDashes(text, '\u2013') + countSpacedDashes(text, '-');
        if (separatorDashes >= 2) // one dash as a separator is fine; several read like marking
            issues.add("dash chain (" + separatorDashes + " dashes as separators)");
        if (text.indexOf('!') >= 0) issues.add("exclamation mark");
        if (text.codePoints().anyMatch(HypeTextDetector::isEmojiCodePoint)) issues.add("emoji");
        // Without DOTALL, .* stops at a line break, so the construction is found only within one
        // line.
        if (NOT_JUST_PATTERN.matcher(text).find()) issues.add("\"not just ... but\" construction");
        // length() counts UTF-16 units, so a character outside the basic plane counts as 2.
        if (text.length() > MAX_LENGTH)
            issues.add("too long (" + text.length() + " characters, at most " + MAX_LENGTH + ")");
        if (text.contains("**") || text.contains("__")) issues.add("markdown emphasis");
        return issues;
    }

    /** The occurrences of the dash where it is used like marking, that is between two spaces. */
    private static long countSpacedDashes(String text, char dash) {
        long count = 0;
        // A dash at the very start or end never counts, since it lacks a space on one side.
        for (int i = 1; i + 1 < text.length(); i++) {
            if (text.charAt(i) == dash && text.charAt(i - 1) == ' ' && text.charAt(i + 1) == ' ') count++;
        }
        return count;
    }

    private static boolean isEmojiCodePoint(int codePoint) {
        return (codePoint >= 0x1F300 && codePoint <= 0x1FAFF) // symbols and pictographs
            || (codePoint >= 0x2600 && codePoint <= 0x27BF)   // miscellaneous symbols and dingbats
            || (codePoint >= 0x1F000 && codePoint <= 0x1F2FF) // game symbols, enclosed characters, flags
            || codePoint == 0xFE0F;                           // emoji variation selector
    }
}
