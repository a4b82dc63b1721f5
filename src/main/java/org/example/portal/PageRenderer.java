/*
 * Serves the portal's public HTML pages, its bundled static assets and files from the data
 * directory, choosing German or English text per request. handle() maps each request path to a
 * page renderer or file sender. Every page body is then wrapped by renderPage() in a shared layout
 * with header, language switch, footer and a JSON block of texts for the client scripts. The
 * constructor loads the static assets once and derives a short asset version from their hashes,
 * which later builds into every asset URL so that browsers can cache those files for a long time.
 * Leaderboard, release and changelog data come from the PortalContext, which is read on each
 * render.
 */
package org.example.portal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;
import org.example.portal.PortalContext.Exchange;
import org.example.portal.PortalContext.HttpException;

final class PageRenderer {
    /**
     * Fixed list of the asset names loaded at construction; a name not listed here is never served
     * by sendStatic, even if the file exists on disk.
     */
    private static final Set<String> STATIC_FILES = Set.of("site.css", "site.js", "icon.png");
    /**
     * Rows per leaderboard page; the page number from the query is multiplied by this to get the
     * row offset.
     */
    private static final int PAGE_SIZE = 50;

    private final PortalContext server;
    /**
     * Asset bytes keyed by file name, filled only in the constructor and read by sendStatic
     * afterwards; a file that could not be read has no entry.
     */
    private final Map<String, byte[]> staticFiles = new TreeMap<>();
    /**
     * First ten hex characters of a hash over the loaded assets' hashes, appended as "?v=" to
     * asset URLs so that changed files get new URLs.
     */
    private final String assetVersion;

    /**
     * Reads each listed asset, keeping only those that were found, and appends the hex hash of
     * each to one string whose own hash gives the asset version.
     */
    PageRenderer(PortalContext server) {
        this.server = server;
        StringBuilder hashes = new StringBuilder();
        for (String name : STATIC_FILES) {
            byte[] bytes = readStaticFile(name);
            if (bytes != null) {
                staticFiles.put(name, bytes);
                hashes.append(PasswordHash.sha256Hex(bytes));
            }
        }
        // The substring needs a hash string of at least ten characters; the version changes
        // whenever any loaded asset's content changes.
        this.assetVersion = PasswordHash.sha256Hex(hashes.toString()).substring(0, 10);
    }

    /** Static files may be overridden from the data directory. */
    private byte[] readStaticFile(String name) {
        // A copy under the data directory's "static" folder takes precedence over the bundled
        // resource; with no data directory configured, only the bundled copy is tried.
        Path override = server.settings.dataDir() == null ? null
                : server.settings.dataDir().resolve("static").resolve(name);
        try {
            // A path that exists but is not a regular file, such as a folder, is skipped and the
            // bundled resource is used instead.
            if (override != null && Files.isRegularFile(override)) {
                return Files.readAllBytes(override);
            }
            // The resource stream is null when the bundle has no such file, which yields null; any
            // read error also yields null, so the asset is then left out of the map.
            try (InputStream in = PageRenderer.class.getResourceAsStream("/portal/static/" + name)) {
                return in == null ? null : in.readAllBytes();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Looks the key up in the English table when the language is exactly "en" and in the German
     * table otherwise; a missing text falls back to the key itself, so an untranslated key appears
     * on the page as written.
     */
    static String translate(String lang, String key) {
        String text = ("en".equals(lang) ? Translations.englishTexts : Translations.germanTexts).get(key);
        return text == null ? key : text;
    }

    /**
     * Maps a tier index to its name, used to build "rank.<name>" translation keys; for example,
     * tier 2 gives "jarl", while -1 or 6 and above give "unranked".
     */
    static String rankName(int tier) {
        String[] names = {"thrall", "karl", "jarl", "einherjer", "valkyrie", "valhalla"};
        return tier >= 0 && tier < names.length ? names[tier] : "unranked";
    }

    /**
     * Escapes the five HTML-special characters so the result can go into element text or quoted
     * attribute values; any object is turned into a string first, and null becomes the text
     * "null".
     */
    static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Dispatches on the exact request path: the named pages are rendered and sent as HTML, while
     * prefixed paths are served from the bundled assets or from data-directory folders. Any path
     * that matches nothing ends in a 404 HttpException thrown to the caller.
     */
    void handle(Exchange exchange) throws IOException {
        String path = exchange.path;
        switch (path) {
            case "/", "/index.html" -> sendPage(exchange, "home", translate(exchange.lang, "nav.home"),
                    renderHome(exchange));
            case "/download" -> sendPage(exchange, "download", translate(exchange.lang, "nav.download"),
                    renderDownload(exchange));
            case "/leaderboard" -> sendPage(exchange, "leaderboard", translate(exchange.lang, "nav.leaderboard"),
                    renderLeaderboard(exchange));
            case "/changelog" -> sendPage(exchange, "changelog", translate(exchange.lang, "nav.changelog"),
                    renderChangelog(exchange));
            case "/account" -> sendPage(exchange, "account", translate(exchange.lang, "nav.account"),
                    renderAccount(exchange));
            case "/reset" -> sendPage(exchange, "reset", translate(exchange.lang, "reset.title"),
                    renderReset(exchange));
            case "/verify" -> sendPage(exchange, "verify", translate(exchange.lang, "verify.title"),
                    renderVerify(exchange));
            // The robots text is built inline and keeps crawlers away from the API, account, reset
            // and verify paths.
            case "/robots.txt" -> server.send(exchange, 200, "text/plain",
                    "User-agent: *\nAllow: /\nDisallow: /api/\nDisallow: /account\nDisallow: /reset\nDisallow: /verify\n"
                            .getBytes(StandardCharsets.UTF_8));
            case "/favicon.ico" -> sendStatic(exchange, "icon.png");
            // Prefixes are checked in order and the rest of the path after the prefix becomes the
            // file name; for example, "/img/shot-1.png" asks for "shot-1.png" in the "img" folder.
            default -> {
                if (path.startsWith("/static/")) {
                    // Only names loaded into the asset map can be found here; for example,
                    // "/static/site.css" is served, while any other name gets a 404.
                    sendStatic(exchange, path.substring("/static/".length()));
                } else if (path.startsWith("/img/")) {
                    serveFile(exchange, "img", path.substring("/img/".length()), "public, max-age=86400", false);
                } else if (path.startsWith("/media/")) {
                    serveFile(exchange, "media", path.substring("/media/".length()), "public, max-age=86400", false);
                } else if (path.startsWith("/downloads/")) {
                    serveFile(exchange, "downloads", path.substring("/downloads/".length()), "public, max-age=300", true);
                } else {
                    throw new HttpException(404, "not_found", "no such page");
                }
            }
        }
    }

    /**
     * Renders an error page in the normal layout and sends it with the given status. Only 404 and
     * 429 have their own text, so any other status, such as 403, shows the "err.500" message under
     * its own number.
     */
    void sendError(Exchange exchange, int status) throws IOException {
        String key = status == 404 ? "err.404" : status == 429 ? "err.429" : "err.500";
        String body = "<section class=\"narrow center\"><h1 class=\"title\">" + status + "</h1>"
                + "<p class=\"lead\">" + escapeHtml(translate(exchange.lang, key)) + "</p>"
                + "<p><a class=\"btn\" href=\"/\">" + escapeHtml(translate(exchange.lang, "err.back")) + "</a></p></section>";
        byte[] html = renderPage(exchange, "error", String.valueOf(status), body)
                .getBytes(StandardCharsets.UTF_8);
        server.send(exchange, status, "text/html", html);
    }

    /**
     * Serves an asset from memory with a 404 for unknown names; cache lifetime depends on whether
     * the request carries the "v" parameter that renderPage puts on its asset links.
     */
    private void sendStatic(Exchange exchange, String name) throws IOException {
        byte[] bytes = staticFiles.get(name);
        if (bytes == null) {
            throw new HttpException(404, "not_found", "no such file");
        }
        // The version query string lets caches keep assets forever.
        exchange.http.getResponseHeaders().set("Cache-Control",
                exchange.query.containsKey("v") ? "public, max-age=31536000, immutable" : "public, max-age=3600");
        server.send(exchange, 200, mimeType(name), bytes);
    }

    /**
     * Streams a file from a data-directory folder. The name must pass FileNames.isSafe and the
     * normalised path must stay inside that folder, and anything else gets the same 404 as a
     * missing file, so the reply does not show why it failed.
     */
    private void serveFile(Exchange exchange, String dir, String name, String cacheControl, boolean attachment)
            throws IOException {
        // With no data directory there is nothing to serve, so the request ends as not found
        // before any path is built.
        if (server.settings.dataDir() == null || !FileNames.isSafe(name)) {
            throw new HttpException(404, "not_found", "no such file");
        }
        // The root is made absolute and normalised first so that the prefix check below compares
        // two paths of the same form.
        Path root = server.settings.dataDir().resolve(dir).toAbsolutePath().normalize();
        Path file = root.resolve(name).normalize();
        // After normalisation a name holding ".." segments can resolve outside the root; the
        // startsWith check rejects such a path, and folders or missing files are rejected by the
        // regular-file test.
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            throw new HttpException(404, "not_found", "no such file");
        }
        // JSON files are always sent with "no-cache" and never as an attachment, even from the
        // downloads folder, while other files keep the caller's cache policy and attachment flag.
        boolean json = name.endsWith(".json");
        server.sendFile(exchange, file, mimeType(name), json ? "no-cache" : cacheControl, attachment && !json);
    }

    /**
     * Picks the content type from the file extension, compared in lower case so that "SHOT.PNG"
     * still gives "image/png"; unknown extensions, or none, give "application/octet-stream".
     */
    static String mimeType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".css")) {
            return "text/css";
        }
        if (lower.endsWith(".js")) {
            return "application/javascript";
        }
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".gif")) {
            return "image/gif";
        }
        if (lower.endsWith(".webp")) {
            return "image/webp";
        }
        if (lower.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (lower.endsWith(".mp4")) {
            return "video/mp4";
        }
        if (lower.endsWith(".webm")) {
            return "video/webm";
        }
        if (lower.endsWith(".json")) {
            return "application/json";
        }
        if (lower.endsWith(".txt") || lower.endsWith(".md")) {
            return "text/plain";
        }
        if (lower.endsWith(".zip")) {
            return "application/zip";
        }
        if (lower.endsWith(".msi")) {
            return "application/x-msi";
        }
        if (lower.endsWith(".exe")) {
            return "application/vnd.microsoft.portable-executable";
        }
        return "application/octet-stream";
    }

    /**
     * Full pages are sent with "no-cache" so that texts and release data stay current, while the
     * assets they link to carry their own cache headers.
     */
    private void sendPage(Exchange exchange, String page, String title, String body) throws IOException {
        exchange.http.getResponseHeaders().set("Cache-Control", "no-cache");
        server.send(exchange, 200, "text/html",
                renderPage(exchange, page, title, body).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds the whole HTML document around a page body: head with versioned asset links, header
     * navigation, language links, footer with the latest version, and a JSON block of client
     * texts. The page key names the body CSS class and selects the active navigation link.
     */
    private String renderPage(Exchange exchange, String page, String title, String body) {
        String lang = exchange.lang;
        StringBuilder html = new StringBuilder(8192);
        // Only the home page gets the bare site name as its title; other pages get their escaped
        // title, then a separator and the site name.
        html.append("<!DOCTYPE html>\n<html lang=\"").append(lang).append("\">\n<head>\n")
                .append("<meta charset=\"utf-8\">\n")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n")
                .append("<title>").append(page.equals("home") ? "Cragnarok" : escapeHtml(title) + " · Cragnarok").append("</title>\n")
                .append("<meta name=\"description\" content=\"").append(escapeHtml(translate(lang, "meta.description"))).append("\">\n")
                .append("<meta name=\"theme-color\" content=\"#f8f3e9\">\n")
                .append("<link rel=\"icon\" type=\"image/png\" href=\"/static/icon.png?v=").append(assetVersion).append("\">\n")
                .append("<link rel=\"stylesheet\" href=\"/static/site.css?v=").append(assetVersion).append("\">\n")
                .append("<script src=\"/static/site.js?v=").append(assetVersion).append("\" defer></script>\n")
                .append("</head>\n<body class=\"page-").append(page).append("\">\n");
        // The icon in the header also uses the versioned URL, so it is served with the long-lived
        // cache header.
        html.append("<header class=\"top\"><div class=\"wrap bar\">")
                .append("<a class=\"brand\" href=\"/\"><img src=\"/static/icon.png?v=").append(assetVersion)
                .append("\" alt=\"\" width=\"34\" height=\"34\"><span>Cragnarok</span></a>")
                .append("<nav class=\"nav\">");
        // Each pair is a page key and its path; the key also builds the "nav.<key>" translation
        // key for the link text.
        String[][] links = {
                {"download", "/download"}, {"leaderboard", "/leaderboard"},
                {"changelog", "/changelog"}, {"account", "/account"},
        };
        for (String[] link : links) {
            // The link whose key equals the current page is marked as active; the home and error
            // pages match none of these links.
            html.append("<a href=\"").append(link[1]).append("\"")
                    .append(link[0].equals(page) ? " class=\"on\" aria-current=\"page\"" : "").append(">")
                    .append(escapeHtml(translate(lang, "nav." + link[0]))).append("</a>");
        }
        // The prefix always ends in "?" or "&amp;", so "lang=xx" can be appended directly. For
        // example, /leaderboard with board=xp becomes "/leaderboard?board=xp&amp;lang=de".
        String querySoFar = escapeHtml(exchange.path) + queryString(exchange);
        // Both language links repeat the current path and query with only the language changed,
        // and the current language is marked as active.
        html.append("</nav><div class=\"lang\">")
                .append("<a href=\"").append(querySoFar).append("lang=de\"").append(lang.equals("de") ? " class=\"on\"" : "").append(" hreflang=\"de\">DE</a>")
                .append("<a href=\"").append(querySoFar).append("lang=en\"").append(lang.equals("en") ? " class=\"on\"" : "").append(" hreflang=\"en\">EN</a>")
                .append("</div></div></header>\n<main>\n").append(body).append("\n</main>\n");
        html.append("<footer class=\"foot\"><div class=\"wrap\"><div class=\"rule\"></div>")
                .append("<p>").append(escapeHtml(translate(lang, "footer.text")));
        // The version note is added to the footer only when a latest release is known.
        FileNames.Release release = server.releases.latest();
        if (release != null) {
            html.append(" <span class=\"ver\">").append(escapeHtml(translate(lang, "dl.version").formatted(release.version()))).append("</span>");
        }
        html.append("</p></div></footer>\n");
        // The client-side scripts read their text from here.
        Map<String, String> texts = "en".equals(lang) ? Translations.englishTexts : Translations.germanTexts;
        // A sorted map keeps the JSON keys in a fixed order, so the same language always produces
        // the same text block.
        Map<String, String> clientTexts = new TreeMap<>();
        for (Map.Entry<String, String> entry : texts.entrySet()) {
            // Only keys under these five prefixes go to the client, which keeps the embedded JSON
            // smaller than the whole translation table.
            if (entry.getKey().startsWith("e.") || entry.getKey().startsWith("acc.")
                    || entry.getKey().startsWith("reset.") || entry.getKey().startsWith("verify.")
                    || entry.getKey().startsWith("rank.")) {
                clientTexts.put(entry.getKey(), entry.getValue());
            }
        }
        // The texts are written as JSON inside a script element of type application/json, so the
        // browser does not run them and the scripts can parse them from the element with id
        // "texts".
        html.append("<script type=\"application/json\" id=\"texts\">")
                .append(Json.stringify(clientTexts)).append("</script>\n</body>\n</html>\n");
        return html.toString();
    }

    /** The current query string, re-emitted for the language links. */
    private static String queryString(Exchange exchange) {
        // The result is "?" with no parameters, or "?k=v&amp;...&amp;" otherwise, so it always
        // ends ready for one more pair.
        StringBuilder out = new StringBuilder("?");
        // Copying the query into a TreeMap sorts the keys, so the links come out in a stable
        // order; for example, {board=xp, lang=en, token=abc} gives "?board=xp&amp;".
        for (Map.Entry<String, String> entry : new TreeMap<>(exchange.query).entrySet()) {
            // The old language is dropped so that it is not repeated next to the new one, and the
            // token is dropped so that it is not copied into the language links.
            if (entry.getKey().equals("lang") || entry.getKey().equals("token")) {
                continue;
            }
            // Keys and values are URL-encoded first and then HTML-escaped, since the result goes
            // inside an href attribute.
            out.append(escapeHtml(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)))
                    .append('=').append(escapeHtml(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8)))
                    .append("&amp;");
        }
        return out.toString();
    }

    /**
     * Lists the screenshot names in the data directory's "img" folder in sorted order; an empty
     * list comes back when there is no data directory, no such folder, or a read error.
     */
    private List<String> listScreenshots() {
        List<String> names = new ArrayList<>();
        // Returns an empty list rather than null, so callers can test isEmpty and size directly.
        if (server.settings.dataDir() == null) {
            return names;
        }
        Path dir = server.settings.dataDir().resolve("img");
        if (!Files.isDirectory(dir)) {
            return names;
        }
        try (Stream<Path> stream = Files.list(dir)) {
            // Only names that start with "shot-" and end in ".jpg" or ".png" count, with a
            // case-sensitive test; sorting by name sets the order, so the first name becomes the
            // home page's hero image.
            stream.map(path -> path.getFileName().toString())
                    .filter(name -> name.startsWith("shot-") && (name.endsWith(".jpg") || name.endsWith(".png")))
                    .sorted()
                    .forEach(names::add);
        } catch (IOException ignored) {
            // an unreadable folder just means fewer screenshots
        }
        return names;
    }

    /** Download buttons: the installer up front, the ZIP as an alternative. */
    private String downloadButtons(Exchange exchange, FileNames.Release release, boolean large) {
        // Gives a note instead of buttons when there is no release or the release has neither an
        // installer nor a ZIP.
        String lang = exchange.lang;
        if (release == null || (release.zip() == null && release.installer() == null)) {
            return "<p class=\"muted\">" + escapeHtml(translate(lang, "home.download.none")) + "</p>";
        }
        // The installer is preferred for the main button, with the ZIP only as a fallback; its
        // label shows the version and the size of that file.
        FileNames.Asset primary = release.installer() != null ? release.installer() : release.zip();
        StringBuilder html = new StringBuilder("<div class=\"cta\">");
        html.append("<a class=\"btn").append(large ? " big" : "").append("\" href=\"")
                .append(escapeHtml(primary.url())).append("\" download>")
                .append("<span class=\"btn-main\">").append(escapeHtml(translate(lang, "home.download"))).append("</span>")
                .append("<span class=\"btn-sub\">").append(escapeHtml(translate(lang, "dl.version").formatted(release.version())))
                .append(" · ").append(formatSize(primary.size(), lang)).append("</span></a>");
        // The second ZIP link appears only when both files exist, since otherwise the ZIP is
        // already the main button.
        if (release.installer() != null && release.zip() != null) {
            html.append("<a class=\"alt\" href=\"").append(escapeHtml(release.zip().url())).append("\" download>")
                    .append(escapeHtml(translate(lang, "home.zip"))).append(" (").append(formatSize(release.zip().size(), lang)).append(")</a>");
        }
        return html.append("</div>").toString();
    }

    /**
     * Formats a byte count with at most one decimal, using a comma as decimal separator in German
     * and a point in English; for example, 1,572,864 bytes gives "1.5 MB" in English and "1,5 MB"
     * in German.
     */
    static String formatSize(long bytes, String lang) {
        DecimalFormat format = new DecimalFormat("0.#",
                DecimalFormatSymbols.getInstance("en".equals(lang) ? Locale.ENGLISH : Locale.GERMAN));
        if (bytes >= 1_073_741_824L) {
            return format.format(bytes / 1_073_741_824.0) + " GB";
        }
        if (bytes >= 1_048_576L) {
            return format.format(bytes / 1_048_576.0) + " MB";
        }
        // Sizes under one megabyte are shown in KB with a floor of 1, so 0 or 512 bytes show "1
        // KB" and 1536 bytes show "1.5 KB".
        return format.format(Math.max(1, bytes / 1024.0)) + " KB";
    }

    // ── home ────────────────────────────────────────────────────────────────────

    private String renderHome(Exchange exchange) {
        // Builds the home page: hero with download buttons and the first screenshot, three feature
        // cards, a gallery of the remaining screenshots, the top five of the XP board and the
        // newest changelog entry.
        String lang = exchange.lang;
        FileNames.Release release = server.releases.latest();
        // The screenshot list is read once and used twice: index 0 is the hero image and the rest
        // form the gallery.
        List<String> shots = listScreenshots();
        StringBuilder html = new StringBuilder();
        // hero
        html.append("<section class=\"hero wrap\"><div class=\"hero-text\"><h1 class=\"logo\">Cragnarok</h1>")
                .append("<div class=\"rule short\"></div>")
                .append("<p class=\"lead\">").append(escapeHtml(translate(lang, "home.tag"))).append("</p>")
                .append(downloadButtons(exchange, release, true))
                .append("</div>");
        // With no screenshots the hero has only its text column.
        if (!shots.isEmpty()) {
            html.append("<figure class=\"frame hero-shot\"><img src=\"/img/").append(escapeHtml(shots.get(0)))
                    .append("\" alt=\"\" width=\"1280\" height=\"720\"></figure>");
        }
        html.append("</section>");
        // features
        html.append("<section class=\"wrap\"><h2 class=\"head\"><span>").append(escapeHtml(translate(lang, "home.features"))).append("</span></h2>");
        html.append("<div class=\"cards\">");
        for (int i = 1; i <= 3; i++) {
            html.append("<article class=\"card\"><h3>").append(escapeHtml(translate(lang, "home.f" + i + ".t")))
                    .append("</h3><p>").append(escapeHtml(translate(lang, "home.f" + i))).append("</p></article>");
        }
        html.append("</div></section>");
        // screenshots
        if (shots.size() > 1) {
            // The gallery appears only with two or more screenshots, since the first one is
            // already shown in the hero.
            html.append("<section class=\"wrap\"><h2 class=\"head\"><span>").append(escapeHtml(translate(lang, "home.shots"))).append("</span></h2>");
            html.append("<div class=\"shots\">");
            // Gallery links open the full image at the same /img/ URL that serveFile handles.
            for (String shot : shots.subList(1, shots.size())) {
                html.append("<a class=\"frame\" href=\"/img/").append(escapeHtml(shot)).append("\">")
                        .append("<img src=\"/img/").append(escapeHtml(shot))
                        .append("\" alt=\"\" loading=\"lazy\" width=\"640\" height=\"360\"></a>");
            }
            html.append("</div></section>");
        }
        // leaderboard + news
        html.append("<section class=\"wrap two\">");
        html.append("<div><h2 class=\"head\"><span>").append(escapeHtml(translate(lang, "home.top"))).append("</span></h2>");
        // Season 0 is passed for the XP board; compact mode only adds a CSS class to the table.
        html.append(renderBoardTable(exchange, "xp", 0, 5, 0, true));
        html.append("<p class=\"more\"><a href=\"/leaderboard?board=xp\">")
                .append(escapeHtml(translate(lang, "home.board.more"))).append(" ›</a></p></div>");
        html.append("<div><h2 class=\"head\"><span>").append(escapeHtml(translate(lang, "home.news"))).append("</span></h2>");
        // The changelog's first entry is treated as the newest; the article is rendered without
        // its anchor id so the id stays unique to the changelog page.
        if (!server.changelog.isEmpty()) {
            html.append(releaseArticle(exchange, server.changelog.get(0), false));
        }
        html.append("<p class=\"more\"><a href=\"/changelog\">").append(escapeHtml(translate(lang, "home.more"))).append(" ›</a></p></div>");
        html.append("</section>");
        return html.toString();
    }

    // ── download ────────────────────────────────────────────────────────────────

    private String renderDownload(Exchange exchange) {
        // Builds the download page for the latest release: version and date, main buttons, one
        // card per available file with checksum, then the fixed requirements and server texts.
        String lang = exchange.lang;
        FileNames.Release release = server.releases.latest();
        StringBuilder html = new StringBuilder("<section class=\"wrap narrow\"><h1 class=\"title\">")
                .append(escapeHtml(translate(lang, "dl.title"))).append("</h1>");
        // Without a release the page ends early with only the title and a note.
        if (release == null) {
            return html.append("<p class=\"lead\">").append(escapeHtml(translate(lang, "dl.none"))).append("</p></section>").toString();
        }
        html.append("<p class=\"lead\">").append(escapeHtml(translate(lang, "dl.version").formatted(release.version())));
        // The date is shown only when the release has one, formatted in the page language.
        if (release.date() != null) {
            html.append(" · ").append(escapeHtml(formatDate(release.date(), lang)));
        }
        // The link targets the "v<version>" anchor that releaseArticle sets on the changelog page.
        html.append(" · <a href=\"/changelog#v").append(escapeHtml(release.version())).append("\">")
                .append(escapeHtml(translate(lang, "nav.changelog"))).append("</a></p>");
        html.append(downloadButtons(exchange, release, true));
        html.append("<div class=\"files\">");
        // Each row pairs an asset with its translation key; that key plus ".note" gives the card's
        // description, and missing assets are skipped.
        for (Object[] entry : new Object[][]{
                {release.installer(), "dl.installer"}, {release.zip(), "dl.zip"}, {release.launcher(), "dl.launcher"}}) {
            FileNames.Asset asset = (FileNames.Asset) entry[0];
            if (asset == null) {
                continue;
            }
            String key = (String) entry[1];
            html.append("<article class=\"card file\"><h3><a href=\"").append(escapeHtml(asset.url()))
                    .append("\" download>").append(escapeHtml(translate(lang, key))).append("</a></h3>")
                    .append("<p>").append(escapeHtml(translate(lang, key + ".note"))).append("</p>")
                    .append("<p class=\"meta\">").append(escapeHtml(asset.label())).append(" · ").append(formatSize(asset.size(), lang)).append("</p>")
                    .append("<p class=\"hash\"><span>").append(escapeHtml(translate(lang, "dl.checksum"))).append("</span> <code>")
                    .append(escapeHtml(asset.checksum())).append("</code></p></article>");
        }
        html.append("</div>");
        html.append("<h2 class=\"head\"><span>").append(escapeHtml(translate(lang, "dl.req"))).append("</span></h2>")
                .append("<p>").append(escapeHtml(translate(lang, "dl.req.text"))).append("</p>");
        html.append("<h2 class=\"head\"><span>").append(escapeHtml(translate(lang, "dl.server"))).append("</span></h2>")
                .append("<p>").append(escapeHtml(translate(lang, "dl.server.text"))).append("</p>");
        return html.append("</section>").toString();
    }

    // ── leaderboard ─────────────────────────────────────────────────────────────

    private String renderLeaderboard(Exchange exchange) {
        String lang = exchange.lang;
        // Any board name other than "xp" or "campaign", including a missing one, falls back to
        // "ranked".
        String board = exchange.param("board", "ranked");
        if (!board.equals("xp") && !board.equals("campaign")) {
            board = "ranked";
        }
        // Season 0 is passed through to boardPage when no season is chosen; the result's season()
        // is then used to mark the season shown.
        int season = 0;
        int page = 0;
        // Negative values become 0 and the page is capped at 1000. If season parses but page does
        // not, the season keeps its parsed value and page stays 0; if season fails, page is not
        // parsed at all.
        try {
            season = Math.max(0, Integer.parseInt(exchange.param("season", "0")));
            page = Math.max(0, Math.min(1000, Integer.parseInt(exchange.param("page", "0"))));
        } catch (NumberFormatException ignored) {
            // keep whatever was parsed before the bad value
        }
        StringBuilder html = new StringBuilder("<section class=\"wrap narrow\"><h1 class=\"title\">")
                .append(escapeHtml(translate(lang, "lb.title"))).append("</h1>");
        html.append("<nav class=\"tabs\">");
        for (String tab : new String[]{"ranked", "xp", "campaign"}) {
            html.append("<a href=\"/leaderboard?board=").append(tab).append("\"")
                    .append(tab.equals(board) ? " class=\"on\" aria-current=\"page\"" : "").append(">")
                    .append(escapeHtml(translate(lang, "lb." + tab))).append("</a>");
        }
        html.append("</nav>");
        // This page query is used for the season list and the pager total; renderBoardTable runs
        // its own query with the same arguments to build the rows.
        Leaderboard.LeaderboardPage result = server.boardPage(board, season, PAGE_SIZE, page * PAGE_SIZE);
        // Season links appear only on the ranked board once there is more than one season; with
        // one season, only its name is shown as plain text.
        if (board.equals("ranked") && result.latestSeason() > 1) {
            html.append("<nav class=\"seasons\">");
            // Counts down from the latest season and shows at most eight links; for example, with
            // latestSeason 10 the links run from season 10 to season 3.
            for (int s = result.latestSeason(), shown = 0; s >= 1 && shown < 8; s--, shown++) {
                html.append("<a href=\"/leaderboard?board=ranked&amp;season=").append(s).append("\"")
                        .append(s == result.season() ? " class=\"on\"" : "").append(">")
                        .append(escapeHtml(translate(lang, "lb.season").formatted(s))).append("</a>");
            }
            html.append("</nav>");
        } else if (board.equals("ranked")) {
            html.append("<p class=\"muted\">").append(escapeHtml(translate(lang, "lb.season").formatted(result.season()))).append("</p>");
        }
        html.append("<p class=\"muted small\">").append(escapeHtml(translate(lang, "lb.note." + board))).append("</p>");
        html.append(renderBoardTable(exchange, board, season, PAGE_SIZE, page * PAGE_SIZE, false));
        // The pager appears only when a page before or after this one exists. For example, page 2
        // has offset 100, shows a back link, and shows a next link only when total is over 150.
        if (page > 0 || result.total() > (page + 1) * PAGE_SIZE) {
            html.append("<nav class=\"pager\">");
            // The season is kept in pager links only when one was chosen, and the page number is
            // appended to this base for each link.
            String base = "/leaderboard?board=" + board + (season > 0 ? "&amp;season=" + season : "") + "&amp;page=";
            if (page > 0) {
                html.append("<a href=\"").append(base).append(page - 1).append("\">‹ ")
                        .append(escapeHtml(translate(lang, "lb.prev"))).append("</a>");
            }
            if (result.total() > (page + 1) * PAGE_SIZE) {
                html.append("<a href=\"").append(base).append(page + 1).append("\">")
                        .append(escapeHtml(translate(lang, "lb.next"))).append(" ›</a>");
            }
            html.append("</nav>");
        }
        return html.append("</section>").toString();
    }

    /**
     * Builds the rows and header for one board page, or returns an empty-board note when no row is
     * left to show. The last column depends on the board: tier and rating for ranked, level for
     * xp, and wave for any other board.
     */
    private String renderBoardTable(Exchange exchange, String board, int season, int limit, int offset, boolean compact) {
        String lang = exchange.lang;
        Leaderboard.LeaderboardPage result = server.boardPage(board, season, limit, offset);
        // Rows whose e-mail is in this set are test accounts; they are hidden unless
        // server.testUsers is set, and tagged when shown.
        Set<String> testAccounts = server.testEmails();
        StringBuilder rowsHtml = new StringBuilder();
        for (Leaderboard.Entry row : result.rows()) {
            // Hiding rows does not renumber them, so the rank shown is the one from the board data
            // and gaps can appear.
            boolean isTest = testAccounts.contains(row.email());
            if (isTest && !server.testUsers) {
                continue;
            }
            rowsHtml.append("<tr><td class=\"num\">").append(row.rank()).append("</td>")
                    .append("<td class=\"name\">").append(escapeHtml(row.name()));
            if (isTest) {
                rowsHtml.append(" <span class=\"tag\">").append(escapeHtml(translate(lang, "lb.test"))).append("</span>");
            }
            rowsHtml.append("</td>");
            switch (board) {
                // The tier CSS class is the tier plus one, so tier 0 gets "tier-1"; the tier name
                // goes through rankName into a "rank." translation key.
                case "ranked" -> rowsHtml.append("<td><span class=\"tier tier-").append(row.tier() + 1).append("\"></span>")
                        .append(escapeHtml(translate(lang, "rank." + rankName(row.tier())))).append("</td>")
                        .append("<td class=\"num\">").append(row.score()).append("</td>");
                case "xp" -> rowsHtml.append("<td class=\"num\">").append(row.score()).append("</td>");
                default -> rowsHtml.append("<td class=\"num\">").append(row.score()).append("</td>");
            }
            rowsHtml.append("</tr>");
        }
        // The note is chosen from the rows actually written, so a page where every row is a hidden
        // test account also shows the empty text.
        if (rowsHtml.isEmpty()) {
            return "<p class=\"empty\">" + escapeHtml(translate(lang, board.equals("ranked") ? "lb.empty" : "lb.empty.other")) + "</p>";
        }
        StringBuilder table = new StringBuilder("<table class=\"board").append(compact ? " compact" : "").append("\"><thead><tr>")
                .append("<th class=\"num\">").append(escapeHtml(translate(lang, "lb.rank"))).append("</th>")
                .append("<th>").append(escapeHtml(translate(lang, "lb.name"))).append("</th>");
        // These header columns must match the cell columns chosen for each board in the row loop
        // above.
        switch (board) {
            case "ranked" -> table.append("<th>").append(escapeHtml(translate(lang, "lb.tier"))).append("</th>")
                    .append("<th class=\"num\">").append(escapeHtml(translate(lang, "lb.rating"))).append("</th>");
            case "xp" -> table.append("<th class=\"num\">").append(escapeHtml(translate(lang, "lb.level"))).append("</th>");
            default -> table.append("<th class=\"num\">").append(escapeHtml(translate(lang, "lb.wave"))).append("</th>");
        }
        table.append("</tr></thead><tbody>").append(rowsHtml).append("</tbody></table>");
        return table.toString();
    }

    // ── changelog ───────────────────────────────────────────────────────────────

    private String renderChangelog(Exchange exchange) {
        String lang = exchange.lang;
        StringBuilder html = new StringBuilder("<section class=\"wrap narrow\"><h1 class=\"title\">")
                .append(escapeHtml(translate(lang, "cl.title"))).append("</h1>")
                .append("<p class=\"lead\">").append(escapeHtml(translate(lang, "cl.intro"))).append("</p>");
        // Entries are rendered in the changelog's own order, each with its version anchor so
        // download-page links can jump to it.
        for (Changelog.ChangelogEntry entry : server.changelog) {
            html.append(releaseArticle(exchange, entry, true));
        }
        return html.append("</section>").toString();
    }

    /**
     * Renders one changelog entry as an article with version, localized title, optional date, one
     * list item per change and any media attached to the entry.
     */
    private String releaseArticle(Exchange exchange, Changelog.ChangelogEntry entry, boolean anchor) {
        String lang = exchange.lang;
        // Only the changelog page asks for the anchor; the home page renders the same entry
        // without the id.
        StringBuilder html = new StringBuilder("<article class=\"release\"")
                .append(anchor ? " id=\"v" + escapeHtml(entry.version()) + "\"" : "").append(">");
        html.append("<header><h3><span class=\"v\">").append(escapeHtml(entry.version())).append("</span> ")
                .append(escapeHtml(entry.title(lang))).append("</h3>");
        // A date that is null or empty is left out of the header.
        if (entry.date() != null && !entry.date().isEmpty()) {
            html.append("<time datetime=\"").append(escapeHtml(entry.date())).append("\">")
                    .append(escapeHtml(formatDate(entry.date(), lang))).append("</time>");
        }
        html.append("</header>");
        // English readers get a note when the entry has no English text at all.
        if ("en".equals(lang) && !entry.hasEnglish()) {
            html.append("<p class=\"muted small\">").append(escapeHtml(translate(lang, "cl.de.only"))).append("</p>");
        }
        html.append("<ul>");
        for (Changelog.ChangelogItem item : entry.items()) {
            // For English each item uses its English text when it is not empty and the German text
            // otherwise; German pages always use the German text.
            html.append("<li>").append(escapeHtml("en".equals(lang) && !item.english().isEmpty() ? item.english() : item.german()));
            if (item.media() != null) {
                html.append(mediaTag(item.media()));
            }
            html.append("</li>");
        }
        html.append("</ul>");
        // Media attached to the whole entry come after the list, while media of a single item sit
        // inside its list item.
        for (String item : entry.media()) {
            html.append(mediaTag(item));
        }
        return html.append("</article>").toString();
    }

    /** Videos should start on their own, without sound. */
    private static String mediaTag(String file) {
        // The file name is escaped for the attribute, and the URL points at the /media/ path that
        // serveFile handles.
        String url = "/media/" + escapeHtml(file);
        // The test is case-sensitive: ".mp4" and ".webm" become video tags, while any other name,
        // ".MP4" included, becomes a lazily loaded image.
        if (file.endsWith(".mp4") || file.endsWith(".webm")) {
            return "<video class=\"media\" src=\"" + url + "\" autoplay muted loop playsinline preload=\"none\"></video>";
        }
        return "<img class=\"media\" src=\"" + url + "\" alt=\"\" loading=\"lazy\">";
    }

    /**
     * Formats an ISO date such as "yyyy-MM-dd" as day, full month name and year, with a dot after
     * the day in German; input that does not parse is returned as given.
     */
    static String formatDate(String isoDate, String lang) {
        try {
            LocalDate date = LocalDate.parse(isoDate);
            return date.format(DateTimeFormatter.ofPattern(
                    "en".equals(lang) ? "d MMMM yyyy" : "d. MMMM yyyy",
                    "en".equals(lang) ? Locale.ENGLISH : Locale.GERMAN));
        } catch (RuntimeException ignored) {
            return isoDate;
        }
    }

    /**
     * Converts epoch milliseconds to the calendar date in the Europe/Vienna time zone, then
     * formats that ISO date in the page language.
     */
    static String formatTimestamp(long millis, String lang) {
        return formatDate(Instant.ofEpochMilli(millis).atZone(ZoneId.of("Europe/Vienna")).toLocalDate().toString(), lang);
    }

    // ── account ─────────────────────────────────────────────────────────────────

    private String renderAccount(Exchange exchange) {
        // Returns the fixed account markup, with login, registration and password-reset forms and
        // an empty signed-in area; form handling and switching between these parts are left to the
        // client scripts that find them by id.
        String lang = exchange.lang;
        return "<section class=\"wrap narrow\" id=\"account\" data-page=\"account\">"
                + "<h1 class=\"title\">" + escapeHtml(translate(lang, "acc.title")) + "</h1>"
                + "<noscript><p class=\"note\">" + escapeHtml(translate(lang, "err.noscript")) + "</p></noscript>"
                + "<div id=\"signed-out\" class=\"two forms\">"
                + "<form class=\"card\" id=\"f-login\" novalidate><h2>" + escapeHtml(translate(lang, "acc.login")) + "</h2>"
                + inputField("login", "acc.login.field", "text", "username", lang)
                + inputField("password", "acc.password", "password", "current-password", lang)
                + "<p class=\"msg\" role=\"alert\"></p><button class=\"btn\" type=\"submit\">"
                + escapeHtml(translate(lang, "acc.login")) + "</button>"
                + "<p class=\"small\"><a href=\"#forgot\" id=\"to-forgot\">" + escapeHtml(translate(lang, "acc.forgot")) + "</a></p></form>"
                + "<form class=\"card\" id=\"f-register\" novalidate><h2>" + escapeHtml(translate(lang, "acc.register")) + "</h2>"
                + inputField("name", "acc.name", "text", "nickname", lang)
                + inputField("email", "acc.email", "email", "email", lang)
                + inputField("password", "acc.password", "password", "new-password", lang)
                + "<p class=\"hint\">" + escapeHtml(translate(lang, "acc.password.hint")) + "</p>"
                + "<p class=\"msg\" role=\"alert\"></p><button class=\"btn\" type=\"submit\">"
                + escapeHtml(translate(lang, "acc.register")) + "</button></form>"
                + "</div>"
                + "<form class=\"card narrow-card\" id=\"f-forgot\" hidden novalidate><h2>"
                + escapeHtml(translate(lang, "acc.forgot.title")) + "</h2><p>" + escapeHtml(translate(lang, "acc.forgot.text")) + "</p>"
                + inputField("email", "acc.email", "email", "email", lang)
                + "<p class=\"msg\" role=\"alert\"></p><button class=\"btn\" type=\"submit\">"
                + escapeHtml(translate(lang, "acc.forgot.send")) + "</button></form>"
                + "<p class=\"muted why\" id=\"why\">" + escapeHtml(translate(lang, "acc.why")) + "</p>"
                + "<div id=\"signed-in\" hidden></div>"
                + "</section>";
    }

    /**
     * Every field gets a maxlength of 254 and the required flag; name, type and autocomplete go
     * into the markup as given, so callers must pass plain literal values.
     */
    private static String inputField(String name, String labelKey, String type, String autocomplete, String lang) {
        return "<label><span>" + escapeHtml(translate(lang, labelKey)) + "</span>"
                + "<input name=\"" + name + "\" type=\"" + type + "\" autocomplete=\"" + autocomplete
                + "\" maxlength=\"254\" required></label>";
    }

    // ── password reset and e-mail verification ──────────────────────────────────

    private String renderReset(Exchange exchange) {
        String lang = exchange.lang;
        // A missing token becomes an empty string, which fails the pattern below.
        String token = exchange.param("token", "");
        // The token must be 20 to 100 characters of letters, digits, underscores or hyphens;
        // anything else shows the missing-token text instead of the form.
        if (!token.matches("[A-Za-z0-9_-]{20,100}")) {
            return "<section class=\"wrap narrow\"><h1 class=\"title\">" + escapeHtml(translate(lang, "reset.title")) + "</h1>"
                    + "<p class=\"lead\">" + escapeHtml(translate(lang, "reset.missing")) + "</p></section>";
        }
        return "<section class=\"wrap narrow\"><h1 class=\"title\">" + escapeHtml(translate(lang, "reset.title")) + "</h1>"
                + "<form class=\"card narrow-card\" id=\"f-reset\" data-token=\"" + escapeHtml(token) + "\" novalidate>"
                + inputField("password", "acc.password.new", "password", "new-password", lang)
                + "<p class=\"hint\">" + escapeHtml(translate(lang, "acc.password.hint")) + "</p>"
                + "<p class=\"msg\" role=\"alert\"></p><button class=\"btn\" type=\"submit\">"
                + escapeHtml(translate(lang, "acc.save")) + "</button></form></section>";
    }

    /**
     * The page only shows a working note; the token is passed to the client scripts through the
     * data-token attribute.
     */
    private String renderVerify(Exchange exchange) {
        String lang = exchange.lang;
        String token = exchange.param("token", "");
        // An invalid token is replaced by an empty attribute, using the same pattern as the reset
        // page.
        return "<section class=\"wrap narrow\"><h1 class=\"title\">" + escapeHtml(translate(lang, "verify.title")) + "</h1>"
                + "<p class=\"lead\" id=\"verify\" data-token=\"" + escapeHtml(token.matches("[A-Za-z0-9_-]{20,100}") ? token : "") + "\">"
                + escapeHtml(translate(lang, "verify.working")) + "</p></section>";
    }

}
