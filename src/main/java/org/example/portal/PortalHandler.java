/*
 * Routes portal API requests by method and path to handlers that check rate limits, sign-in and
 * input before touching the accounts, leaderboard, mail and session state held by the shared
 * PortalContext. dispatch builds a "METHOD path" key and switches on it; handlers report failure
 * by throwing HttpException, and each successful path ends in one server.respond call. The auth
 * handlers create or check sessions and one-time tokens through server.accounts, while every
 * /api/me and admin handler first calls authenticate to turn the bearer token into a valid
 * account.
 */
package org.example.portal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import org.example.portal.PortalContext.Exchange;
import org.example.portal.PortalContext.HttpException;

/** All the /api/*-endpoints of the portal. Auth and input checks first, then work on the data. */
final class PortalHandler {

    /** Loose e-mail check: a local part, an @ and a domain with at least one dot. */
    private static final Pattern EMAIL_PATTERN =
        Pattern.compile("[^\\s@<>\"',;]{1,64}@[^\\s@<>\"',;]+\\.[^\\s@<>\"',;]{2,}");

    /**
     * Used by checkPasswordStrength; the maximum also bounds the password in login before any
     * hashing is done.
     */
    static final int MIN_PASSWORD_LENGTH = 8;
    static final int MAX_PASSWORD_LENGTH = 200;

    /**
     * The shared context: every handler reads and changes accounts, leaderboard, mail and settings
     * through it, so this class holds no state of its own.
     */
    private final PortalContext server;

    PortalHandler(PortalContext server) { this.server = server; }

    /**
     * Exceptions thrown from the handlers, HttpException included, leave this method to the
     * caller; nothing here catches them.
     */
    void dispatch(Exchange exchange) throws IOException {
        // HEAD is routed like GET
        String call = (exchange.method.equals("HEAD") ? "GET " : exchange.method + " ") + exchange.path;
        // A string switch matches only exact keys, so "GET /api/health/" with a trailing slash
        // falls to default and gets 404.
        switch (call) {
            case "GET /api/health" -> server.respond(exchange, 200, Json.mapOf("ok", true));
            case "GET /api/version" -> server.respond(exchange, 200, versionInfo());
            case "GET /api/changelog" -> server.respond(exchange, 200,
                    Changelog.forLanguage(server.changelogSource, exchange.param("lang", exchange.language)));
            case "GET /api/leaderboard" -> server.respond(exchange, 200, leaderboard(exchange));

            case "POST /api/auth/register" -> register(exchange);
            case "POST /api/auth/login" -> login(exchange);
            case "POST /api/auth/refresh" -> refresh(exchange);
            case "POST /api/auth/logout" -> {
                String token = exchange.bearerToken();
                if (token != null) server.accounts.endSession(token);
                server.respond(exchange, 204, null);
            }
            case "POST /api/auth/forgot" -> forgotPassword(exchange);
            case "POST /api/auth/reset" -> resetPassword(exchange);
            case "POST /api/auth/verify" -> verifyMail(exchange);

            case "GET /api/me" -> server.respond(exchange, 200, server.accountInfo(authenticate(exchange)));
            case "PATCH /api/me" -> updateProfile(exchange);
            // The ticket carries only the signed account id; expiresIn is the fixed 60 written
            // here and is not read back from the signature.
            case "POST /api/me/game-ticket" -> {
                Accounts.Account account = authenticate(exchange);
                // Limited per account rather than per caller, so one account cannot mint tickets
                // quickly from many addresses.
                exchange.limitKey("ticket:" + account.id(), 120, 10);
                server.respond(exchange, 200, Json.mapOf(
                        "ticket", server.sign(account.id()), "expiresIn", 60L));
            }
            case "POST /api/me/link-device" -> linkDevice(exchange);
            // Answers 204 both when a mail went out and when the address was already verified or
            // mail is off, since sendVerifyMail returns early in those cases.
            case "POST /api/me/verify-mail" -> {
                Accounts.Account account = authenticate(exchange);
                exchange.limitKey("verifymail:" + account.id(), 3, 3);
                if (!account.isMailVerified()) sendVerifyMail(account, exchange.language);
                server.respond(exchange, 204, null);
            }
            case "POST /api/me/delete" -> deleteAccount(exchange);

            case "GET /api/admin/stats" -> {
                // authenticate runs first, so a caller without a session gets 401, and only a
                // signed-in non-admin gets 403.
                if (!authenticate(exchange).isAdmin())
                    throw new HttpException(403, "forbidden", "admins only");
                Leaderboard.Stats stats = server.leaderboard.stats();
                server.respond(exchange, 200, Json.mapOf(
                        "accounts", server.accounts.count(),
                        "online", stats.online(),
                        "lobbies", stats.lobbies(),
                        "profiles", stats.profiles(),
                        "season", stats.season(),
                        "testUsers", server.testUsers,
                        "mail", server.mail.isEnabled()));
            }
            default -> {
                // This set must list every path handled above; a new endpoint missing here answers
                // a wrong method with 404 instead of 405.
                if (Set.of("/api/health", "/api/version", "/api/changelog", "/api/leaderboard",
                        "/api/auth/register", "/api/auth/login", "/api/auth/refresh", "/api/auth/logout",
                        "/api/auth/forgot", "/api/auth/reset", "/api/auth/verify",
                        "/api/me", "/api/me/game-ticket", "/api/me/link-device",
                        "/api/me/verify-mail", "/api/me/delete", "/api/admin/stats").contains(exchange.path))
                    throw new HttpException(405, "method", "method not allowed");
                throw new HttpException(404, "not_found", "no such endpoint");
            }
        }
    }

    /**
     * With no current release only the version, null, and the protocol numbers are sent; the
     * protocol values appear in both branches and must be changed together.
     */
    Map<String, Object> versionInfo() {
        FileNames.Release r = server.releases.current();
        if (r == null) return Json.mapOf(
                "version", null, "protocol", 5, "minProtocol", 4);
        return Json.mapOf(
                "version", r.version(), "build", r.build(), "date", r.date(),
                "protocol", 5, "minProtocol", 4,
                "game", artifactInfo(r.game()), "launcher", artifactInfo(r.launcher()),
                "installer", artifactInfo(r.installer()),
                "changelog", "/changelog#v" + r.version());
    }

    /**
     * A release without this artifact yields a null value for its key instead of an empty map.
     */
    private static Map<String, Object> artifactInfo(FileNames.Asset a) {
        if (a == null) return null;
        return Json.mapOf("url", a.url(), "sha256", a.sha256(),
                "size", a.size(), "version", a.version());
    }

    /**
     * Builds one leaderboard page from the query string; board must be one of three fixed names,
     * anything else is 400.
     */
    private Map<String, Object> leaderboard(Exchange exchange) {
        String board = exchange.param("board", "ranked");
        if (!board.equals("ranked") && !board.equals("xp") && !board.equals("campaign"))
            throw new HttpException(400, "bad_board", "board is ranked, xp or campaign");
        int season, limit, offset;
        try {
            String seasonParam = exchange.param("season", "current");
            // "current" maps to season 0, which is passed on to boardPage as is.
            season = seasonParam.equals("current") ? 0 : Integer.parseInt(seasonParam);
            // Clamped to 1..100: limit=500 gives 100, limit=0 or -3 gives 1. Offset is clamped the
            // same way to 0..100000.
            limit = Math.max(1, Math.min(100, Integer.parseInt(exchange.param("limit", "100"))));
            offset = Math.max(0, Math.min(100_000, Integer.parseInt(exchange.param("offset", "0"))));
        } catch (NumberFormatException e) {
            // Also reached when a number overflows int, for example limit=99999999999, so that
            // becomes 400 as well.
            throw new HttpException(400, "bad_number", "season, limit and offset are numbers");
        }
        Leaderboard.LeaderboardPage page = server.boardPage(board, season, limit, offset);

        // accounts flagged as test users stay hidden unless the server owner allows them
        Set<String> testNames = server.testNames();
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Leaderboard.Entry e : page.entries()) {
            boolean test = testNames.contains(e.accountId());
            if (test && !server.testUsers) continue;
            entries.add(Json.mapOf(
                    "rank", e.rank(), "name", e.name(), "value", e.value(),
                    "tier", e.tier(), "tierName", PageRenderer.rankName(e.tier()),
                    "level", e.level(),
                    "xp", board.equals("xp") ? e.xp() : null,
                    "test", test ? Boolean.TRUE : null));
        }
        // total comes from the page as boardPage returned it and is not adjusted for hidden test
        // users.
        return Json.mapOf("board", page.board(), "season", page.season(),
                "currentSeason", page.currentSeason(), "total", page.total(), "entries", entries);
    }

    // ============================================================ auth

    private void register(Exchange exchange) throws IOException {
        // The shared auth limit comes before any parsing, so even malformed requests use it up.
        exchange.limit("auth", 120, 20);
        String mail = trimToNull(exchange.form("email"));
        String rawName = exchange.form("name");
        String password = exchange.form("password");
        // 254 characters is the length cap used for addresses everywhere in this class.
        if (mail == null || mail.length() > 254 || !EMAIL_PATTERN.matcher(mail).matches())
            throw new HttpException(400, "bad_email", "that does not look like an e-mail address");
        // cleanName returns null for a name it rejects, and that null is what triggers the 400
        // below.
        String name = rawName == null ? null : server.leaderboard.cleanName(rawName);
        if (name == null)
            throw new HttpException(400, "bad_name", "names have 2 to 16 letters, digits, spaces or _ - .");
        // The password is compared against the cleaned name, so "Bob " and "bob" count as equal to
        // the name "bob".
        checkPasswordStrength(password, name, mail);
        // a separate, tighter limit against mass registering
        exchange.limit("register", 10, 5);

        // pre-checks for a sane message before the unique constraints do the real work
        if (server.accounts.accountByName(name) != null)
            throw new HttpException(409, "name_taken", "that name is taken");
        // A name free among accounts can still belong to a leaderboard profile; both are checked,
        // then the address.
        if (server.leaderboard.profileFor(name) != null)
            throw new HttpException(409, "name_taken_profile",
                    "a player profile already has that name; if it is yours, register with another name and link your PC");
        if (server.accounts.findByEmail(mail) != null)
            throw new HttpException(409, "email_taken", "an account with that address exists already");

        long id;
        try {
            // Two requests can both pass the pre-checks; the loser gets AccountException here and
            // its code becomes the 409 code.
            id = server.accounts.create(mail, name, PasswordHash.hash(password), "player", false, false);
        } catch (Accounts.AccountException e) {
            throw new HttpException(409, e.code, "taken");
        }
        // Read back after create so that sendVerifyMail and sessionInfo see the stored record.
        Accounts.Account account = server.accounts.findById(id);
        server.logger.accept("portal: new account #" + id + " '" + name + "' from " + exchange.remoteAddress);
        sendVerifyMail(account, exchange.language);
        Accounts.Session session = server.accounts.createSession(id, exchange.header("User-Agent"));
        // 201 with a new session, so a fresh account is signed in at once without a separate
        // login.
        server.respond(exchange, 201, sessionInfo(session, account));
    }

    private void login(Exchange exchange) throws IOException {
        exchange.limit("auth", 120, 20);
        String login = trimToNull(exchange.form("login"));
        String password = exchange.form("password");
        // overlong input is rejected before any hashing
        if (login == null || password == null || login.length() > 254 || password.length() > MAX_PASSWORD_LENGTH)
            throw new HttpException(400, "bad_login", "login and password are required");
        // limited per login name as well, whoever the caller is
        exchange.limitKey("login:" + login.toLowerCase(java.util.Locale.ROOT), 40, 10);

        Accounts.Account account = server.accounts.findByLogin(login);
        // one verify for existing and non-existing names, so nobody can probe which exist
        boolean valid = PasswordHash.verify(password, account == null ? null : account.passwordHash())
                && server.isValidAccount(account);
        if (!valid)
            throw new HttpException(401, "wrong_login", "wrong name, address or password");
        // The plaintext is only at hand here, so hashes in an outdated form are upgraded on a
        // successful login.
        if (PasswordHash.needsRehash(account.passwordHash()))
            server.accounts.setPassword(account.id(), PasswordHash.hash(password));
        server.accounts.recordLogin(account.id());
        Accounts.Session session = server.accounts.createSession(account.id(), exchange.header("User-Agent"));
        server.respond(exchange, 200, sessionInfo(session, account));
    }

    private void refresh(Exchange exchange) throws IOException {
        // The refresh limit is kept apart from the auth one, so clients renewing sessions do not
        // block sign-ins.
        exchange.limit("refresh", 600, 30);
        Accounts.Session session = server.accounts.findSession(exchange.form("refresh"));
        // A refresh for a session whose account is no longer valid fails like an unknown refresh
        // token.
        if (session == null || !server.isValidAccount(server.accounts.findById(session.accountId())))
            throw new HttpException(401, "bad_refresh", "sign in again");
        // Returns the session's existing token and refresh values, with the same expiresIn as
        // sessionInfo.
        server.respond(exchange, 200, Json.mapOf(
                "token", session.token(), "refresh", session.refreshToken(),
                "expiresIn", 3600L));
    }

    /**
     * The session and account view sent after register and login; expiresIn must stay in line with
     * refresh.
     */
    private Map<String, Object> sessionInfo(Accounts.Session session, Accounts.Account account) {
        return Json.mapOf("token", session.token(), "refresh", session.refreshToken(),
                "expiresIn", 3600L, "account", server.accountInfo(account));
    }

    private void forgotPassword(Exchange exchange) throws IOException {
        exchange.limit("auth", 120, 20);
        String mail = trimToNull(exchange.form("email"));
        // same response whether the address exists or not, so the forgot page cannot probe accounts
        if (mail != null && mail.length() <= 254
                && server.rateLimiter.tryAcquire("forgot:" + mail.toLowerCase(java.util.Locale.ROOT), 3, 3)) {
            Accounts.Account account = server.accounts.findByEmail(mail);
            // isValidAccount is given null when no account has the address, and then nothing is
            // sent.
            if (server.isValidAccount(account)) {
                String token = server.accounts.issueToken(account.id(), "reset",
                        account.email(), 3600000L);
                String link = server.baseUrl() + "/reset?token=" + token;
                boolean sent = server.mail.send(account.email(),
                        PageRenderer.translate(exchange.language, "mail.reset.subject"),
                        PageRenderer.translate(exchange.language, "mail.reset.body")
                                .formatted(account.name(), link));
                // A failed send is only logged; the caller still gets 204.
                if (!sent) server.logger.accept("portal: password reset for account #"
                        + account.id() + " requested, but mail is off (set CRAGNAROK_SMTP_*)");
            }
        }
        server.respond(exchange, 204, null);
    }

    private void resetPassword(Exchange exchange) throws IOException {
        exchange.limit("auth", 120, 20);
        String token = exchange.form("token");
        String password = exchange.form("password");
        // Checked before the token is looked up, with no name or address to compare, so only
        // length, distinct characters and the common list apply.
        checkPasswordStrength(password, null, null);
        // A negative id means the token is unknown, expired or of another kind.
        long accountId = server.accounts.tokenAccount(token, "reset");
        Accounts.Account account = accountId < 0 ? null : server.accounts.findById(accountId);
        if (!server.isValidAccount(account))
            throw new HttpException(400, "bad_token", "this link is invalid or expired; ask for a new one");
        server.accounts.setPassword(accountId, PasswordHash.hash(password));
        // null as the exception revokes every session of the account, the one making this request
        // included.
        server.accounts.revokeSessionsExcept(accountId, null); // changing the password signs everywhere out
        // Holding a token that arrived by mail shows the address works, so it is marked verified.
        if (!account.isMailVerified()) server.accounts.markMailVerified(accountId); // the link came by mail
        server.logger.accept("portal: password of account #" + accountId + " reset");
        server.respond(exchange, 204, null);
    }

    private void verifyMail(Exchange exchange) throws IOException {
        exchange.limit("auth", 120, 20);
        // Only tokens of kind "verify" are accepted, so a reset token sent here yields -1 and 400.
        long accountId = server.accounts.tokenAccount(exchange.form("token"), "verify");
        if (accountId < 0)
            throw new HttpException(400, "bad_token", "this link is invalid or expired");
        server.accounts.markMailVerified(accountId);
        server.respond(exchange, 204, null);
    }

    /**
     * Sends nothing when mail is off or the address is already verified; the result of send is not
     * checked.
     */
    private void sendVerifyMail(Accounts.Account account, String language) throws IOException {
        if (!server.mail.isEnabled() || account.isMailVerified()) return;
        String token = server.accounts.issueToken(account.id(), "verify",
                account.email(), 259200000L);
        server.mail.send(account.email(),
                PageRenderer.translate(language, "mail.verify.subject"),
                PageRenderer.translate(language, "mail.verify.body")
                        .formatted(account.name(), server.baseUrl() + "/verify?token=" + token));
    }

    // ============================================================= me

    private Accounts.Account authenticate(Exchange exchange) throws IOException {
        // bearerToken can be null without a header, and then no account is found.
        long accountId = server.accounts.sessionAccount(exchange.bearerToken());
        // findById is skipped for a negative id, so null reaches isValidAccount, and the 401 below
        // covers it.
        Accounts.Account account = accountId < 0 ? null : server.accounts.findById(accountId);
        if (!server.isValidAccount(account))
            throw new HttpException(401, "unauthorized", "sign in first");
        return account;
    }

    private void updateProfile(Exchange exchange) throws IOException {
        Accounts.Account account = authenticate(exchange);
        String name = exchange.form("name");
        String password = exchange.form("password");
        String mail = trimToNull(exchange.form("email"));
        String oldPassword = exchange.form("oldPassword");
        // A name change alone needs no current password; changing the address or the password
        // does.
        if (password != null || mail != null) { // email and password changes need the current password
            // The "pw:" key is shared with deleteAccount, so wrong guesses on both endpoints count
            // together.
            exchange.limitKey("pw:" + account.id(), 20, 5); // password guesses are limited per account
            if (oldPassword == null || !PasswordHash.verify(oldPassword, account.passwordHash()))
                throw new HttpException(403, "wrong_password", "the current password is wrong");
        }
        // Checked against the current name and address, not the new ones sent in the same request.
        if (password != null) checkPasswordStrength(password, account.name(), account.email());

        if (name != null) {
            String cleaned = server.leaderboard.cleanName(name);
            if (cleaned == null)
                throw new HttpException(400, "bad_name", "names have 2 to 16 letters, digits, spaces or _ - .");
            // With a linked profile the shown name comes from accountInfo, so comparing against it
            // keeps an unchanged name from counting as a rename.
            String current = account.profileName() == null
                    ? account.name() : String.valueOf(server.accountInfo(account).get("name"));
            if (!cleaned.equals(current)) {
                // Only a real rename uses this limit; sending the current name again costs
                // nothing.
                exchange.limitKey("rename:" + account.id(), 6, 3);
                Accounts.Account clash = server.accounts.accountByName(cleaned);
                if (clash != null && clash.id() != account.id())
                    throw new HttpException(409, "name_taken", "that name is taken");
                if (account.profileName() != null) {
                    // A non-null code from renameProfile names the clash and becomes the 409 code.
                    String clashCode = server.leaderboard.renameProfile(account.profileName(), cleaned);
                    if (clashCode != null) throw new HttpException(409, clashCode, "that name is taken");
                } else if (server.leaderboard.profileFor(cleaned) != null) {
                    throw new HttpException(409, "name_taken_profile", "a player profile already has that name");
                }
                try {
                    server.accounts.rename(account.id(), cleaned);
                } catch (Accounts.AccountException e) {
                    throw new HttpException(409, e.code, "that name is taken");
                }
                // Runs only after both renames succeed, so a rejected name leaves nothing to save.
                server.persist(); // saves the renamed profile
            }
        }
        if (password != null) {
            server.accounts.setPassword(account.id(), PasswordHash.hash(password));
            // the other devices sign out; this session stays the one the form came from
            server.accounts.revokeSessionsExcept(account.id(), exchange.bearerToken());
        }
        // Compared without regard to case, so changing only the case of the address is ignored.
        if (mail != null && !mail.equalsIgnoreCase(account.email())) {
            if (mail.length() > 254 || !EMAIL_PATTERN.matcher(mail).matches())
                throw new HttpException(400, "bad_email", "that does not look like an e-mail address");
            try {
                server.accounts.changeEmail(account.id(), mail);
            } catch (Accounts.AccountException e) {
                throw new HttpException(409, e.code, "an account with that address exists already");
            }
            // Fetched again so the verification mail goes to the new address.
            sendVerifyMail(server.accounts.findById(account.id()), exchange.language);
        }
        // Read again so the answer shows every change made above.
        server.respond(exchange, 200, server.accountInfo(server.accounts.findById(account.id())));
    }

    private void linkDevice(Exchange exchange) throws IOException {
        Accounts.Account account = authenticate(exchange);
        exchange.limitKey("link:" + account.id(), 20, 5);
        String deviceKey = exchange.form("deviceKey");
        // A missing key becomes "", which fails the pattern below and gives 400 instead of a null
        // error.
        String normalized = deviceKey == null ? "" : deviceKey.trim().toLowerCase(java.util.Locale.ROOT);
        // 32 to 128 lowercase hex digits after trimming; "ABCD..." passes because it was
        // lowercased first.
        if (!normalized.matches("[0-9a-f]{32,128}"))
            throw new HttpException(400, "bad_device_key",
                    "deviceKey is the hex key from the game's device.key");

        Leaderboard.DeviceLinkResult result =
                server.leaderboard.linkDevice(account.id(), PasswordHash.sha256Hex(normalized));
        if (result.error() != null)
            throw new HttpException(409, result.error(), "this PC's profile cannot be linked");
        // Saved only after a link without error, since an error throws before this.
        server.persist(); // saves the linked profile
        server.logger.accept("portal: account #" + account.id()
                + " linked a device (" + result.outcome() + ") -> profile " + result.profileId());
        server.respond(exchange, 200, Json.mapOf("outcome", result.outcome(), "profileId", result.profileId(),
                "account", server.accountInfo(server.accounts.findById(account.id()))));
    }

    private void deleteAccount(Exchange exchange) throws IOException {
        Accounts.Account account = authenticate(exchange);
        exchange.limitKey("pw:" + account.id(), 20, 5);
        String password = exchange.form("password");
        // A missing password is checked as "", so it fails like a wrong one instead of reaching
        // verify as null.
        if (!PasswordHash.verify(password == null ? "" : password, account.passwordHash()))
            throw new HttpException(403, "wrong_password", "the current password is wrong");
        // Checked after the password, so a wrong password gets the same answer for admins and
        // players.
        if (account.isAdmin())
            throw new HttpException(403, "admin", "admin accounts are managed through CRAGNAROK_ADMIN_*");
        // the lobby profile stays untouched
        server.accounts.delete(account.id());
        server.logger.accept("portal: account #" + account.id() + " deleted by its owner (the lobby profile stays)");
        server.respond(exchange, 204, null);
    }

    /**
     * Both null and text made only of spaces become null: "  " gives null, " a " gives "a".
     */
    private static String trimToNull(String value) {
        String trimmed = value == null ? null : value.trim();
        return trimmed == null || trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Throws a 400 when the password is missing, shorter than 8 or longer than 200 characters,
     * equals the name or the address, has fewer than 4 distinct characters, or is a common one.
     */
    static void checkPasswordStrength(String password, String name, String mail) {
        // Length counts UTF-16 chars, so a character outside the BMP counts as two.
        if (password == null || password.length() < MIN_PASSWORD_LENGTH)
            throw new HttpException(400, "weak_password", "at least " + MIN_PASSWORD_LENGTH + " characters");
        if (password.length() > MAX_PASSWORD_LENGTH)
            throw new HttpException(400, "long_password", "at most " + MAX_PASSWORD_LENGTH + " characters");
        String lower = password.toLowerCase(java.util.Locale.ROOT);
        boolean sameAsName = name != null && lower.equals(name.toLowerCase(java.util.Locale.ROOT));
        boolean sameAsMail = mail != null && lower.equals(mail.toLowerCase(java.util.Locale.ROOT));
        // All comparisons use the lowercase form, so "Password" hits the common list; "aaaabbbb"
        // has 2 distinct characters and "abcabcab" has 3, so both are rejected.
        if (sameAsName || sameAsMail || lower.chars().distinct().count() < 4
                || COMMON_PASSWORDS.contains(lower))
            throw new HttpException(400, "weak_password", "pick a less obvious password");
    }

    /** Common passwords and keyboard runs that are always rejected. */
    private static final Set<String> COMMON_PASSWORDS = Set.of(
            "password", "passwort", "12345678", "123456789", "1234567890", "qwertzui", "qwertyui",
            "cragnarok", "iloveyou", "sunshine");
}
