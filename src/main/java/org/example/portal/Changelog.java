package org.example.portal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The release notes in changelog.json of the data folder, newest first: a list of
 * {"version", "date", "title": {"de", "en"}, "items": [{"de", "en", "media"}], "media": [...]}.
 * German is the language every text has; English may be missing.
 */
final class Changelog {
    private Changelog() {}

    record ChangelogItem(String german, String english, String media) {}

    record ChangelogEntry(String version, String date, String germanTitle, String englishTitle,
                          List<ChangelogItem> items, List<String> media) {
        String title(String lang) {
            return "en".equals(lang) && !englishTitle.isEmpty() ? englishTitle : germanTitle;
        }

        /** True when every item has its English text too, so the entry is not German only. */
        boolean hasEnglish() {
            return !englishTitle.isEmpty() && items.stream().noneMatch(item -> item.english().isEmpty());
        }
    }

    /** The entries of the file; a missing file is an empty changelog. */
    static List<ChangelogEntry> load(Path file) throws IOException {
        List<ChangelogEntry> entries = new ArrayList<>();
        if (file == null || !Files.isRegularFile(file)) return entries;
        for (Object element : (List<?>) Json.parse(Files.readString(file))) {
            Map<?, ?> entry = (Map<?, ?>) element;
            Map<?, ?> title = entry.get("title") instanceof Map<?, ?> map ? map : Map.of();
            List<ChangelogItem> items = new ArrayList<>();
            for (Object i : (List<?>) ((Map<?, Object>) entry).getOrDefault("items", List.of())) {
                Map<?, ?> item = (Map<?, ?>) i;
                items.add(new ChangelogItem(text(item.get("de")), text(item.get("en")),
                        item.get("media") == null ? null : item.get("media").toString()));
            }
            List<String> media = new ArrayList<>();
            for (Object m : (List<?>) ((Map<?, Object>) entry).getOrDefault("media", List.of())) media.add(m.toString());
            entries.add(new ChangelogEntry(text(entry.get("version")), text(entry.get("date")),
                    text(title.get("de")), text(title.get("en")), items, media));
        }
        return entries;
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    /** The changelog for the API in one language; a text missing in English comes in German. */
    static Map<String, Object> forLanguage(Path source, String lang) throws IOException {
        List<Map<String, Object>> result = new ArrayList<>();
        for (ChangelogEntry entry : load(source)) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (ChangelogItem item : entry.items()) {
                items.add(Json.mapOf("text", "en".equals(lang) && !item.english().isEmpty() ? item.english() : item.german(),
                        "media", item.media()));
            }
            result.add(Json.mapOf("version", entry.version(), "date", entry.date(), "title", entry.title(lang),
                    "germanOnly", "en".equals(lang) && !entry.hasEnglish() ? Boolean.TRUE : null,
                    "items", items, "media", entry.media()));
        }
        return Json.mapOf("lang", "en".equals(lang) ? "en" : "de", "entries", result);
    }
}
