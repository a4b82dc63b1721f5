/*
 * Runs the web portal on a free loopback port, with every file it uses kept in a fresh JUnit temp
 * directory, and drives it through java.net.http requests. The tests cover accounts, game tickets,
 * leaderboards, changelog pages and rate limits, and they reach Accounts, PortalHandler and
 * PortalTool directly for rules that need no server. A test must write any seed data (game
 * database, changelog, downloads) before it calls start(). stop() then closes the portal after
 * each test, but only if start() ran. The call() helper sends JSON with an optional bearer token,
 * and json() reads the reply as an object.
 */
package org.example.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The portal over HTTP on a loopback port, then the rules its jobs rest on. */
class PortalTest {
    /**
     * JUnit makes a new directory for each test, so databases, mail files, ticket.key and
     * changelog never leak between tests.
     */
    @TempDir
    Path dir;
    /**
     * Stays null in tests that never call start(), which is what the null check in stop() relies
     * on.
     */
    private PortalContext portal;
    private String base;
    private final HttpClient client = HttpClient.newHttpClient();

    private void start() throws Exception {
        // Port 0 lets the operating system choose a free port, and start() returns the one
        // actually bound. The final lambda discards every log line.
        portal = new PortalContext(new PortalContext.Settings("localhost", 0, dir, dir.resolve("portal.db"),
                dir.resolve("cragnarok.db"), dir.resolve("mail"), null, false), line -> { });
        base = "http://localhost:" + portal.start();
    }

    @AfterEach
    void stop() throws Exception {
        if (portal != null) portal.close();
    }

    /**
     * A null json sends an empty body but still declares JSON, and a null token leaves out the
     * Authorization header, so one helper serves both anonymous and logged-in calls.
     */
    private HttpResponse<String> call(String method, String path, String token, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json");
        if (token != null) request.header("Authorization", "Bearer " + token);
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The cast assumes the body is a JSON object; an array or error page would throw
     * ClassCastException and fail the test.
     */
    private static Map<?, ?> json(HttpResponse<String> response) {
        return (Map<?, ?>) Json.parse(response.body());
    }

    @Test
    void registerLoginAndGameTicketOverHttp() throws Exception {
        start();
        HttpResponse<String> register = call("POST", "/api/auth/register", null,
                "{\"email\":\"ragnhild@runes.org\",\"name\":\"Ragnhild\",\"password\":\"fjord-and-frost\"}");
        assertEquals(201, register.statusCode(), register.body());
        // Registration writes each outgoing mail as a file in the mail folder; the first one must
        // carry the verification link.
        try (var mails = Files.list(dir.resolve("mail"))) {
            assertTrue(Files.readString(mails.findFirst().orElseThrow()).contains("/verify?token="));
        }
        // The login is the lower-cased display name rather than the e-mail, so the test expects
        // names to match regardless of case.
        HttpResponse<String> login = call("POST", "/api/auth/login", null,
                "{\"login\":\"ragnhild\",\"password\":\"fjord-and-frost\"}");
        assertEquals(200, login.statusCode(), login.body());
        String token = (String) json(login).get("token");

        HttpResponse<String> me = call("GET", "/api/me", token, null);
        assertEquals("ragnhild@runes.org", json(me).get("email"));
        // an empty e-mail field is no address change, so a rename needs no password
        HttpResponse<String> rename = call("PATCH", "/api/me", token, "{\"name\":\"Ragna Red\",\"email\":\"\"}");
        assertEquals(200, rename.statusCode(), rename.body());
        assertEquals("Ragna Red", json(rename).get("name"));

        // the ticket the game redeems: account id, expiry and the HMAC under ticket.key
        String ticket = (String) json(call("POST", "/api/me/game-ticket", token, null)).get("ticket");
        // The ticket must use the URL-safe Base64 alphabet with 20 to 128 characters; 48 bytes
        // encode to 64 characters.
        assertTrue(ticket.matches("[A-Za-z0-9_-]{20,128}"), ticket);
        // Layout checked below: bytes 0..16 are signed and bytes 16..48 are the 32-byte
        // HMAC-SHA256 tag. The key is the hex text in ticket.key, trimmed so a trailing newline
        // does not break parsing.
        byte[] bytes = Base64.getUrlDecoder().decode(ticket);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(HexFormat.of().parseHex(Files.readString(dir.resolve("ticket.key")).trim()), "HmacSHA256"));
        mac.update(bytes, 0, 16);
        assertTrue(Arrays.equals(mac.doFinal(), Arrays.copyOfRange(bytes, 16, 48)));
        // ByteBuffer reads big-endian by default, so the leading 8 bytes must be the account id in
        // that order.
        assertEquals(((Number) json(me).get("id")).longValue(), ByteBuffer.wrap(bytes).getLong());

        // Logout answers 204 with no body, and the same token is refused with 401 afterwards.
        assertEquals(204, call("POST", "/api/auth/logout", token, null).statusCode());
        assertEquals(401, call("GET", "/api/me", token, null).statusCode());
    }

    @Test
    void boardsChangelogAndPagesInBothLanguages() throws Exception {
        // The game database has to exist with these three tables before start(), because the
        // leaderboards read them. ranked_state marks season 2 as current.
        try (Connection game = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("cragnarok.db"));
             Statement sql = game.createStatement()) {
            sql.execute("CREATE TABLE profiles (id TEXT, name TEXT, level INTEGER, xp INTEGER, best_wave INTEGER, updated INTEGER)");
            sql.execute("CREATE TABLE ratings (season INTEGER, profile_id TEXT, name TEXT, r REAL, matches INTEGER)");
            sql.execute("CREATE TABLE ranked_state (id INTEGER, season INTEGER, season_start INTEGER)");
            sql.execute("INSERT INTO profiles VALUES ('p1','Ragna',12,5400,17,0),('p2','Bjorn',7,2100,23,0)");
            sql.execute("INSERT INTO ratings VALUES (2,'p1','Ragna',1850,12),(2,'p2','Bjorn',1512,6),(1,'p2','Bjorn',1300,9)");
            sql.execute("INSERT INTO ranked_state VALUES (1,2,0)");
        }
        // Only the newer entry has English text, so the English page must show the older one
        // marked as German only.
        Files.writeString(dir.resolve("changelog.json"), """
                [{"version":"0.9.2","date":"2026-12-10","title":{"de":"Winterlager","en":"Winter camp"},
                  "items":[{"de":"Neue Karte","en":"New map"}]},
                 {"version":"0.9.1","title":{"de":"Kleine Fehler"},"items":[{"de":"Absturz behoben"}]}]""");
        Files.writeString(Files.createDirectories(dir.resolve("downloads")).resolve("cragnarok-0.9.2.jar"), "jar");
        start();
        // The XP board sorts highest first: 5400 before 2100.
        List<?> xp = (List<?>) json(call("GET", "/api/leaderboard?board=xp", null, null)).get("entries");
        assertEquals(List.of("Ragna", "Bjorn"), xp.stream().map(e -> ((Map<?, ?>) e).get("name")).toList());
        // Asking for season 1 still reports the current season as 2 from ranked_state, and season
        // 1's only rating is 1300. Whole JSON numbers come back as Long.
        Map<?, ?> ranked = json(call("GET", "/api/leaderboard?season=1", null, null));
        assertEquals(2L, ranked.get("currentSeason"));
        assertEquals(1300L, ((Map<?, ?>) ((List<?>) ranked.get("entries")).get(0)).get("value"));

        Map<?, ?> english = (Map<?, ?>) ((List<?>) json(call("GET", "/api/changelog?lang=en", null, null)).get("entries")).get(0);
        assertEquals("Winter camp", english.get("title"));
        String page = call("GET", "/changelog?lang=en", null, null).body();
        assertTrue(page.contains("Winter camp") && page.contains("German only"), page);
        // the version's changelog link leads to that release's entry on the page
        String link = (String) json(call("GET", "/api/version", null, null)).get("changelog");
        // The part after '#' in the version's changelog link must match an element id on the
        // changelog page.
        assertTrue(page.contains("id=\"" + link.substring(link.indexOf('#') + 1) + "\""), link);
        // The campaign board orders by best wave, 23 before 17, and the German page carries the
        // German column label.
        String board = call("GET", "/leaderboard?board=campaign&lang=de", null, null).body();
        assertTrue(board.indexOf("Bjorn") < board.indexOf("Ragna") && board.contains("Beste Welle"), board);
        assertEquals(404, call("GET", "/no-such-page", null, null).statusCode());
    }

    @Test
    void registerChecksAddressAndPasswordLength() throws Exception {
        start();
        // Rejected addresses: empty, no '@', and a domain without a dot; each gets 400 with
        // bad_email.
        for (String mail : new String[]{"", "no-at-sign.org", "a@b"}) {
            HttpResponse<String> response = call("POST", "/api/auth/register", null,
                    "{\"email\":\"" + mail + "\",\"name\":\"Nobody\",\"password\":\"fjord-and-frost\"}");
            assertEquals(400, response.statusCode());
            assertEquals("bad_email", json(response).get("error"));
        }
        // Seven characters count as weak and eight pass, 201 characters ("x1-" times 67) are too
        // long, and a password equal to the name apart from case is weak.
        assertEquals("weak_password", assertThrows(PortalContext.HttpException.class,
                () -> PortalHandler.checkPasswordStrength("fjord-7", null, null)).code);
        assertEquals("long_password", assertThrows(PortalContext.HttpException.class,
                () -> PortalHandler.checkPasswordStrength("x1-".repeat(67), null, null)).code);
        assertEquals("weak_password", assertThrows(PortalContext.HttpException.class,
                () -> PortalHandler.checkPasswordStrength("Ragnhild", "ragnhild", null)).code);
        PortalHandler.checkPasswordStrength("fjord-78", null, null);
    }

    @Test
    void mailedTokensExpireAndWorkOnce() throws Exception {
        try (Accounts accounts = new Accounts(dir.resolve("portal.db"))) {
            long id = accounts.create("ragnhild@runes.org", "Ragnhild", PasswordHash.hash("fjord-and-frost"), "player", false, false);
            // The last argument is a lifetime in milliseconds; after the 20 ms sleep the 1 ms
            // token has expired and the 60 s one has not.
            String expired = accounts.issueToken(id, "reset", "ragnhild@runes.org", 1L);
            String fresh = accounts.issueToken(id, "reset", "ragnhild@runes.org", 60_000L);
            Thread.sleep(20);
            assertEquals(-1, accounts.tokenAccount(expired, "reset"));
            // A token redeemed for the wrong purpose gives -1 and is not used up, since the same
            // token then succeeds once for "reset" and gives -1 on a second try.
            assertEquals(-1, accounts.tokenAccount(fresh, "verify"));
            assertEquals(id, accounts.tokenAccount(fresh, "reset"));
            assertEquals(-1, accounts.tokenAccount(fresh, "reset"));
        }
    }

    @Test
    void loginsOfOneNameAreRateLimited() throws Exception {
        start();
        // No such account exists, so all ten attempts fail with 401. The eleventh, under the same
        // name in other case, is refused with 429 before any password check.
        for (int i = 0; i < 10; i++) {
            assertEquals(401, call("POST", "/api/auth/login", null, "{\"login\":\"bjorn\",\"password\":\"guess-" + i + "\"}").statusCode());
        }
        HttpResponse<String> limited = call("POST", "/api/auth/login", null, "{\"login\":\"Bjorn\",\"password\":\"guess-x\"}");
        assertEquals(429, limited.statusCode());
        assertEquals("rate_limited", json(limited).get("error"));
    }

    @Test
    void toolChecksMigrationSumsAndChangelogTexts() throws Exception {
        Path sql = Files.createDirectories(dir.resolve("migrations"));
        Files.writeString(sql.resolve("1_base.sql"), "CREATE TABLE a (x INTEGER);");
        String[] check = {"--portal-tool", "atlas-check", sql.toString()};
        // The check fails until atlas-sum has recorded sums for the migrations, passes right
        // after, and fails again once a new migration file appears.
        assertEquals(1, PortalTool.run(check));
        assertEquals(0, PortalTool.run(new String[]{"--portal-tool", "atlas-sum", sql.toString()}));
        assertEquals(0, PortalTool.run(check));
        Files.writeString(sql.resolve("2_more.sql"), "ALTER TABLE a ADD y TEXT;");
        assertEquals(1, PortalTool.run(check));

        Files.writeString(dir.resolve("changelog.json"),
                "[{\"version\":\"1\",\"title\":{\"de\":\"Ruhig\"},\"items\":[{\"de\":\"Tauche ein in die epische Karte!\"}]}]");
        // check-texts exits 1 for this German-only entry.
        assertEquals(1, PortalTool.run(new String[]{"--portal-tool", "check-texts", "--data", dir.toString()}));
    }
}
