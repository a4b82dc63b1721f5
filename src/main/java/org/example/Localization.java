package org.example;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.example.assets.ImageLoader;

/** bundles, language state, and text lookup */
public final class Localization {

    private Localization() {}

    /** languages we ship translations for, in UI order */
    public static final String[] SUPPORTED_LANGS = {"de", "en"};
    /** display names of the languages, same order as {@link #SUPPORTED_LANGS} */
    public static final String[] LANGUAGE_NAMES = {"Deutsch", "English"};

    // control characters marking an encoded template, an argument boundary and a raw key
    public static final char TEMPLATE_MARK = '\u0001';
    public static final char ARG_SEPARATOR = '\u0002';
    public static final char RAW_MARK = '\u0003';

    private static volatile String currentLang = detectDefaultLanguage();

    private static volatile Map<String, String> bundle;
    private static volatile Map<String, String> fallbackBundle;
    private static final Set<String> missingKeys = ConcurrentHashMap.newKeySet();

    /**
     * optional function that translates an action name (like {@code jump}) to its key name
     * (like {@code SPACE}); used for {@code {key:ACTION}} tokens
     */
    public static volatile Function<String, String> keyResolver;

    /** -Dcragnarok.lang first, then the system locale (German or English) */
    public static String detectDefaultLanguage() {
        String prop = languageFromProperty();
        if (prop != null) return prop;
        return Locale.getDefault().getLanguage().equals("de") ? "de" : "en";
    }

    /** language named by -Dcragnarok.lang, or {@code null} when unset/unrecognised */
    public static String languageFromProperty() {
        // -Dcragnarok.lang sets the language for the whole run; it beats every saved setting
        String prop = System.getProperty("cragnarok.lang");
        if (prop == null) return null;
        String l = prop.trim().toLowerCase(Locale.ROOT);
        return l.startsWith("de") ? "de" : l.startsWith("en") ? "en" : null;
    }

    /** set the language explicitly (e.g. when restoring the saved setting) */
    public static void setLanguage(String lang) {
        // the override wins, whatever was saved
        String forced = languageFromProperty();
        currentLang = forced != null ? forced
                : (lang != null && !lang.isEmpty() ? normalizeLanguage(lang) : detectDefaultLanguage());
        reloadBundles();
    }

    /** "de" for anything German, "en" otherwise */
    private static String normalizeLanguage(String lang) {
        return lang.toLowerCase(Locale.ROOT).startsWith("de") ? "de" : "en";
    }

    public static String getLanguage() {
        return currentLang;
    }

    /** index into {@link #SUPPORTED_LANGS} (0 = de, 1 = en) */
    public static int getLanguageIndex() {
        return currentLang.equals("de") ? 0 : 1;
    }

    /** live language switch -- reloads the texts unless the language is already loaded */
    public static void switchLanguage(String lang) {
        String normalized = normalizeLanguage(lang);
        if (normalized.equals(currentLang) && bundle != null) return;
        currentLang = normalized;
        reloadBundles();
    }

    /** (re)read both bundles from i18n and drop cached lookups; call after switching language */
    public static synchronized void reloadBundles() {
        // English is always the fallback, so a half-translated bundle degrades per key
        Map<String, String> english = loadBundle("en");
        bundle = currentLang.equals("en") ? english : loadBundle(currentLang);
        fallbackBundle = english;
        missingKeys.clear();
    }

    /** all copies of i18n/&lt;lang&gt;.properties found; later ones override earlier keys */
    public static Map<String, String> loadBundle(String lang) {
        Map<String, String> result = new HashMap<>();
        for (byte[] data : ImageLoader.readAll("i18n/" + lang + ".properties")) {
            Properties p = new Properties();
            try {
                p.load(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8));
                for (String key : p.stringPropertyNames()) {
                    result.put(key, p.getProperty(key));
                }
            } catch (Exception e) {
                System.err.println("Language file i18n/" + lang + ".properties is broken: " + e.getMessage());
            }
        }
        return result;
    }

    private static Map<String, String> activeBundle() {
        if (bundle == null) reloadBundles();
        return bundle;
    }

    /** true when the active or the fallback bundle knows this key */
    public static boolean hasKey(String key) {
        return activeBundle().containsKey(key) || fallbackBundle.containsKey(key);
    }

    /** translate a key; missing keys fall back to English, then to the key itself */
    public static String translate(String key, Object... args) {
        String template = lookupFormatted(key, args);
        return resolveKeyTokens(template);
    }

    /**
     * Lookup with {@code {n}} substitution but without resolving {@code {key:ACTION}} tokens.
     * Warns once per missing key and falls back like {@link #translate}.
     */
    public static String lookupFormatted(String key, Object... args) {
        String template = activeBundle().get(key);
        if (template == null) template = fallbackBundle.get(key);
        if (template == null) {
            if (missingKeys.add(key)) {
                System.err.println("Missing text: " + key + " (" + currentLang + ")");
            }
            template = key;
        }
        // only substitute {n} tokens when there are args
        return args.length == 0 ? template : substituteArgs(template, args);
    }

    /** rebind-proof references: {@code {key:ACTION}} is replaced by the action's CURRENT key name */
    public static String resolveKeyTokens(String template) {
        int idx = template.indexOf("{key:");
        if (idx < 0) return template; // common case: no reference, no allocation
        StringBuilder sb = new StringBuilder(template.length());
        int from = 0;
        while (idx >= 0) {
            int end = template.indexOf('}', idx);
            if (end < 0) break; // unterminated token: leave the rest untouched
            sb.append(template, from, idx);
            String action = template.substring(idx + 5, end);
            Function<String, String> resolver = keyResolver;
            sb.append(resolver != null ? resolver.apply(action) : action);
            from = end + 1;
            idx = template.indexOf("{key:", from);
        }
        sb.append(template, from, template.length());
        return sb.toString();
    }

    /** same as {@link #translate} */
    public static String get(String key, Object... args) {
        return translate(key, args);
    }

    /** raw bundle lookup (undecoded, un-substituted) for table keys that may be absent */
    public static String findText(String key) {
        String template = activeBundle().get(key);
        return template != null ? template : fallbackBundle.get(key);
    }

    /**
     * Substitute {n} markers with args[n]. Only single-digit markers ({0}..{9}) are recognized.
     * Arguments that are encoded templates/raw markers are decoded first,
     * then injected verbatim (never re-scanned).
     */
    private static String substituteArgs(String template, Object[] args) {
        StringBuilder out = new StringBuilder(template.length() + 16);
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if (c == '{' && i + 2 < template.length()
                    && Character.isDigit(template.charAt(i + 1))
                    && template.charAt(i + 2) == '}') {
                int idx = template.charAt(i + 1) - '0';
                out.append(idx < args.length ? formatArg(args[idx]) : "");
                i += 2;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** decode a substitution argument: raw markers translate, encoded templates decode */
    private static String formatArg(Object arg) {
        if (arg == null) return "";
        String s = String.valueOf(arg);
        if (s.isEmpty()) return s;
        char mark = s.charAt(0);
        if (mark == RAW_MARK) return translate(s.substring(1));
        if (mark == TEMPLATE_MARK) return decodeTemplate(s);
        return s;
    }

    /** mark a string as a plain key that is translated when decoded */
    public static String rawText(String key) {
        return RAW_MARK + key;
    }

    /**
     * Encode a key and its arguments into one string: TEMPLATE_MARK, the key, then each
     * argument after an ARG_SEPARATOR with marker characters stripped. Read back with
     * {@link #decodeTemplate}.
     */
    public static String encodeTemplate(String key, Object... args) {
        StringBuilder sb = new StringBuilder().append(TEMPLATE_MARK).append(key);
        for (Object a : args) {
            sb.append(ARG_SEPARATOR).append(a == null ? "" : stripControlChars(String.valueOf(a)));
        }
        return sb.toString();
    }

    /** strip the marker characters; arguments starting with RAW_MARK keep their raw marks */
    private static String stripControlChars(String s) {
        if (s.isEmpty() || s.charAt(0) == RAW_MARK) {
            return s.replace(String.valueOf(ARG_SEPARATOR), "").replace(String.valueOf(TEMPLATE_MARK), "");
        }
        return s.replace(String.valueOf(ARG_SEPARATOR), "").replace(String.valueOf(TEMPLATE_MARK), "")
                .replace(String.valueOf(RAW_MARK), "");
    }

    /**
     * Translate a possibly marked string: {@link #RAW_MARK} strings translate as a key,
     * {@link #TEMPLATE_MARK} strings translate their key and substitute the args, plain strings pass.
     */
    public static String decodeTemplate(String s) {
        if (s == null || s.isEmpty()) return s == null ? "" : s;
        char mark = s.charAt(0);
        if (mark == RAW_MARK) return translate(s.substring(1));
        if (mark != TEMPLATE_MARK) return s;
        String[] parts = s.substring(1).split(String.valueOf(ARG_SEPARATOR), -1);
        Object[] args = new Object[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        return translate(parts[0], args);
    }

    /** does this string carry a translation mark (i.e. is it NOT verbatim display text)? */
    public static boolean isEncoded(String s) {
        return s != null && !s.isEmpty() && (s.charAt(0) == TEMPLATE_MARK || s.charAt(0) == RAW_MARK);
    }
}
