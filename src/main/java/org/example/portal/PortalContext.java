package org.example.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The portal's web server and the state its handlers share: the JDK's HTTP server parses each
 * request into an {@link Exchange} and hands /api/* to {@link PortalHandler}, the rest to
 * {@link PageRenderer}.
 */
final class PortalContext implements AutoCloseable {

    /**
     * The options of the tool. dataDir holds changelog.json, downloads/, img/, media/, static/
     * and ticket.key; database is the accounts file, gameDatabase the game server's SQLite file.
     */
    record Settings(String host, int port, Path dataDir, Path database, Path gameDatabase,
                    Path mailDir, String baseUrl, boolean testUsers) {}

    /** An answer with a status and an error code for the API (or an error page). */
    static final class HttpException extends RuntimeException {
        final int status;
        final String code;

        HttpException(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One request: method, path, query, language, body fields, bearer token and rate limits. */
    static final class Exchange {
        final HttpExchange http;
        final String method;
        final String path;
        final Map<String, String> query;
        /** "de" or "en"; both names hold the same value. */
        final String lang;
        final String language;
        final String remoteAddress;
        private final PortalContext server;
        private Map<String, String> form;

        Exchange(PortalContext server, HttpExchange http) {
            this.server = server;
            this.http = http;
            this.method = http.getRequestMethod().toUpperCase(Locale.ROOT);
            this.path = http.getRequestURI().getPath();
            this.query = parseUrlEncoded(http.getRequestURI().getRawQuery());
            this.lang = pickLanguage(query.get("lang"), header("Accept-Language"));
            this.language = lang;
            this.remoteAddress = http.getRemoteAddress().getAddress().getHostAddress();
        }

        String param(String name, String fallback) { return query.getOrDefault(name, fallback); }

        String header(String name) { return http.getRequestHeaders().getFirst(name); }

        String bearerToken() {
            String auth = header("Authorization");
            return auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
        }

        /** A field of the body, sent as JSON object or as a url-encoded form. */
        String form(String name) throws IOException {
            if (form == null) {
                byte[] bytes;
                try (InputStream in = http.getRequestBody()) {
                    bytes = in.readNBytes(65_536);
                }
                String body = new String(bytes, StandardCharsets.UTF_8);
                String type = String.valueOf(header("Content-Type"));
                if (type.startsWith("application/json") || body.trim().startsWith("{")) {
                    form = new HashMap<>();
                    try {
                        if (!body.isBlank()) {
                            for (Map.Entry<?, ?> e : ((Map<?, ?>) Json.parse(body)).entrySet()) {
                                if (e.getValue() != null) form.put(e.getKey().toString(), e.getValue().toString());
                            }
                        }
                    } catch (RuntimeException e) {
                        throw new HttpException(400, "bad_request", "the body is no JSON object");
                    }
                } else {
                    form = parseUrlEncoded(body);
                }
            }
            return form.get(name);
        }

        /** Counts a request against the bucket of this caller's address. */
        void limit(String bucket, int perHour, int burst) {
            limitKey(bucket + ":" + remoteAddress, perHour, burst);
        }

        /** Counts a request against the key: burst at once, then perHour an hour; beyond that a 429. */
        void limitKey(String key, int perHour, int burst) {
            if (!server.rateLimiter.tryAcquire(key, perHour, burst))
                throw new HttpException(429, "rate_limited", "too many requests, wait a few minutes");
        }
    }

    /** Token buckets by key: each starts full with burst tokens and refills perHour an hour. */
    static final class RateLimiter {
        private final Map<String, double[]> buckets = new HashMap<>();

        synchronized boolean tryAcquire(String key, int perHour, int burst) {
            long now = System.currentTimeMillis();
            double[] bucket = buckets.computeIfAbsent(key, k -> new double[]{burst, now});
            bucket[0] = Math.min(burst, bucket[0] + (now - bucket[1]) * perHour / 3_600_000.0);
            bucket[1] = now;
            if (bucket[0] < 1) return false;
            bucket[0]--;
            return true;
        }
    }

    final Settings settings;
    final Consumer<String> logger;
    final Accounts accounts;
    final Leaderboard leaderboard;
    final FileNames releases;
    final Path changelogSource;
    final List<Changelog.ChangelogEntry> changelog;
    final Mail mail;
    final RateLimiter rateLimiter = new RateLimiter();
    /** Test accounts show on the boards only when this is set. */
    final boolean testUsers;
    private final byte[] ticketKey;
    private final PortalHandler handler;
    private final PageRenderer pages;
    private HttpServer http;

    PortalContext(Settings settings, Consumer<String> logger) throws IOException, SQLException {
        this.settings = settings;
        this.logger = logger;
        this.testUsers = settings.testUsers();
        this.accounts = new Accounts(settings.database());
        this.leaderboard = new Leaderboard(settings.gameDatabase(), accounts);
        this.releases = new FileNames(settings.dataDir().resolve("downloads"));
        this.changelogSource = settings.dataDir().resolve("changelog.json");
        this.changelog = Changelog.load(changelogSource);
        this.mail = new Mail(settings.mailDir());
        this.ticketKey = ticketKey(settings.dataDir().resolve("ticket.key"));
        this.handler = new PortalHandler(this);
        this.pages = new PageRenderer(this);
    }

    /**
     * The key that signs game tickets: 32 random bytes in hex in ticket.key, made on the first
     * start. The game server checks tickets with the same file.
     */
    private static byte[] ticketKey(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            Files.createDirectories(file.getParent());
            Files.writeString(file, HexFormat.of().formatHex(key) + "\n");
        }
        return HexFormat.of().parseHex(Files.readString(file).trim());
    }

    /** Makes the admin account of CRAGNAROK_ADMIN_EMAIL and _PASSWORD (name _NAME, else "admin") if it is missing. */
    void ensureAdmin(Map<String, String> env) {
        String email = env.get("CRAGNAROK_ADMIN_EMAIL");
        String password = env.get("CRAGNAROK_ADMIN_PASSWORD");
        if (email == null || password == null || accounts.findByEmail(email) != null) return;
        try {
            accounts.create(email, env.getOrDefault("CRAGNAROK_ADMIN_NAME", "admin"), PasswordHash.hash(password),
                    "admin", true, false);
            logger.accept("portal: admin account " + email + " created");
        } catch (Accounts.AccountException e) {
            logger.accept("portal: admin account " + email + " not created: " + e.code);
        }
    }

    /** Starts listening and returns the port (the one given, or the free one picked for 0). */
    int start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(settings.host(), settings.port()), 64);
        http.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        http.createContext("/", this::serve);
        http.start();
        return http.getAddress().getPort();
    }

    private void serve(HttpExchange http) {
        Exchange exchange = null;
        boolean api = http.getRequestURI().getPath().startsWith("/api/");
        try {
            exchange = new Exchange(this, http);
            try {
                if (api) handler.dispatch(exchange);
                else pages.handle(exchange);
            } catch (HttpException e) {
                fail(exchange, api, e.status, e.code, e.getMessage());
            } catch (Exception e) {
                logger.accept("portal: " + exchange.method + " " + exchange.path + " failed: " + e);
                fail(exchange, api, 500, "server_error", "something went wrong");
            }
        } catch (IOException e) {
            // the client went away while the answer was being sent
        } finally {
            http.close();
        }
    }

    private void fail(Exchange exchange, boolean api, int status, String code, String message) throws IOException {
        if (api) respond(exchange, status, Json.mapOf("error", code, "message", message));
        else pages.sendError(exchange, status);
    }

    /** An API answer: the map as JSON, or no body for null. */
    void respond(Exchange exchange, int status, Map<String, Object> body) throws IOException {
        exchange.http.getResponseHeaders().set("Cache-Control", "no-store");
        send(exchange, status, "application/json",
                body == null ? new byte[0] : Json.stringify(body).getBytes(StandardCharsets.UTF_8));
    }

    void send(Exchange exchange, int status, String type, byte[] body) throws IOException {
        boolean text = type.startsWith("text/") || type.endsWith("json") || type.endsWith("javascript");
        exchange.http.getResponseHeaders().set("Content-Type", text ? type + "; charset=utf-8" : type);
        boolean empty = body.length == 0 || exchange.method.equals("HEAD");
        exchange.http.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.http.getResponseBody()) {
                out.write(body);
            }
        }
    }

    void sendFile(Exchange exchange, Path file, String type, String cacheControl, boolean attachment) throws IOException {
        exchange.http.getResponseHeaders().set("Content-Type", type);
        exchange.http.getResponseHeaders().set("Cache-Control", cacheControl);
        if (attachment)
            exchange.http.getResponseHeaders().set("Content-Disposition",
                    "attachment; filename=\"" + file.getFileName() + "\"");
        boolean head = exchange.method.equals("HEAD");
        exchange.http.sendResponseHeaders(200, head ? -1 : Files.size(file));
        if (!head) {
            try (OutputStream out = exchange.http.getResponseBody()) {
                Files.copy(file, out);
            }
        }
    }

    /** An account may act while it exists. */
    boolean isValidAccount(Accounts.Account account) {
        return account != null;
    }

    /** The account as the API shows it; name is the linked profile's name where there is one. */
    Map<String, Object> accountInfo(Accounts.Account account) {
        return Json.mapOf("id", account.id(),
                "name", account.profileName() != null ? account.profileName() : account.name(),
                "accountName", account.name(), "email", account.email(),
                "mailVerified", account.isMailVerified(), "admin", account.isAdmin(),
                "profile", account.profileName(), "test", account.isTest() ? Boolean.TRUE : null);
    }

    Leaderboard.LeaderboardPage boardPage(String board, int season, int limit, int offset) {
        return leaderboard.page(board, season, limit, offset);
    }

    /** The ids, as text, of the test accounts, as the board entries carry them in accountId. */
    Set<String> testNames() {
        return accounts.testAccounts().stream().map(a -> String.valueOf(a.id())).collect(Collectors.toSet());
    }

    Set<String> testEmails() {
        return accounts.testAccounts().stream().map(Accounts.Account::email).collect(Collectors.toSet());
    }

    String baseUrl() {
        return settings.baseUrl() != null ? settings.baseUrl()
                : "http://" + settings.host() + ":" + (http != null ? http.getAddress().getPort() : settings.port());
    }

    /** Saves renamed and linked profiles to the game server's file. */
    void persist() { leaderboard.persist(); }

    /**
     * A game ticket for the account, good for 60 seconds: base64url without padding of the
     * account id (8 bytes, big-endian), the expiry in epoch seconds (8 bytes) and the
     * HMAC-SHA256 of those 16 bytes under ticket.key (32 bytes); 64 characters in all.
     */
    String sign(long accountId) {
        ByteBuffer ticket = ByteBuffer.allocate(48);
        ticket.putLong(accountId).putLong(System.currentTimeMillis() / 1000 + 60);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(ticketKey, "HmacSHA256"));
            mac.update(ticket.array(), 0, 16);
            ticket.put(mac.doFinal());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e); // every JDK has HmacSHA256
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(ticket.array());
    }

    static Map<String, String> parseUrlEncoded(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            values.putIfAbsent(key, value);
        }
        return values;
    }

    /** The lang parameter if it is de or en, else the first of them the browser asks for, else German. */
    static String pickLanguage(String param, String acceptLanguage) {
        if ("de".equals(param) || "en".equals(param)) return param;
        String accept = acceptLanguage == null ? "" : acceptLanguage.toLowerCase(Locale.ROOT);
        int de = accept.indexOf("de"), en = accept.indexOf("en");
        return en >= 0 && (de < 0 || en < de) ? "en" : "de";
    }

    @Override
    public void close() throws SQLException {
        if (http != null) http.stop(0);
        leaderboard.close();
        accounts.close();
    }
}
