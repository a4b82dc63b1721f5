/*
 * Keeps accounts, login sessions and mailed one-time tokens in three tables behind one JDBC
 * connection, which the constructor opens after creating any missing tables. After construction,
 * every database access runs inside a synchronized method of the instance, so the single
 * connection serves one thread at a time. createSession hands out a session token and a refresh
 * token. sessionAccount checks the session token, findSession swaps in a new session token against
 * the refresh token, and endSession or revokeSessionsExcept delete sessions. issueToken and
 * tokenAccount work as a pair for mailed tokens, and each token can be used once.
 */
package org.example.portal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * The portal's accounts, sessions and mailed one-time tokens in an SQLite file. Tokens are
 * stored only as their SHA-256, so a copy of the file signs nobody in.
 */
final class Accounts implements AutoCloseable {
    /** A session token lives an hour; its refresh token renews it for 30 days. */
    static final long SESSION_MILLIS = 3_600_000L;
    /**
     * 30 × 24 × 3,600,000 = 2,592,000,000 ms, which is above the int maximum of 2,147,483,647. The
     * L on 30 keeps the whole product in long arithmetic.
     */
    static final long REFRESH_MILLIS = 30L * 24 * 3_600_000L;
    /**
     * One shared generator feeds every token that randomToken makes.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The fields follow the column order that findAll selects. profileName stays null from create
     * until linkProfile sets it, because create leaves that column unset.
     */
    record Account(long id, String email, String name, String passwordHash, String role,
                   boolean isMailVerified, boolean isTest, String profileName) {
        /**
         * The comparison is exact and case-sensitive, so a stored role of "Admin" is not an admin.
         */
        boolean isAdmin() { return role.equals("admin"); }
    }

    /**
     * Holds the tokens in clear text. Only this object carries them back to the caller, since the
     * tables keep hashes alone.
     */
    record Session(String token, String refreshToken, long accountId) {}

    /** A unique name or address that is already taken; code is the API's error code. */
    static final class AccountException extends Exception {
        /**
         * The value is "email_taken" or "name_taken", the only two codes that uniqueClash builds.
         */
        final String code;

        AccountException(String code) {
            super(code);
            this.code = code;
        }
    }

    private final Connection connection;

    /**
     * An IOException from creating the folder is wrapped as an SQLException, so callers handle one
     * exception type. A bare file name has no parent, and then no folder is made.
     */
    Accounts(Path file) throws SQLException {
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
        } catch (java.io.IOException e) {
            throw new SQLException("cannot create the folder of " + file, e);
        }
        connection = DriverManager.getConnection("jdbc:sqlite:" + file);
        try (Statement statement = connection.createStatement()) {
            // COLLATE NOCASE makes uniqueness and the lookups of findAll ignore ASCII case, so
            // "Bob" and "bob" clash as names. profile_name may be NULL, and the unique rule allows
            // many NULL rows. last_login stays NULL until recordLogin runs.
            statement.execute("CREATE TABLE IF NOT EXISTS accounts (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " email TEXT NOT NULL UNIQUE COLLATE NOCASE, name TEXT NOT NULL UNIQUE COLLATE NOCASE,"
                    + " password_hash TEXT NOT NULL, role TEXT NOT NULL, mail_verified INTEGER NOT NULL,"
                    + " test INTEGER NOT NULL, profile_name TEXT UNIQUE COLLATE NOCASE,"
                    + " created INTEGER NOT NULL, last_login INTEGER)");
            // Sessions are keyed by the hash of the session token. Both expiry columns hold epoch
            // milliseconds.
            statement.execute("CREATE TABLE IF NOT EXISTS sessions (token_hash TEXT PRIMARY KEY,"
                    + " refresh_hash TEXT NOT NULL UNIQUE, account_id INTEGER NOT NULL, user_agent TEXT,"
                    + " expires INTEGER NOT NULL, refresh_expires INTEGER NOT NULL)");
            // The address a token was mailed to is stored with it, so tokenAccount can compare it
            // with the account's current address.
            statement.execute("CREATE TABLE IF NOT EXISTS tokens (token_hash TEXT PRIMARY KEY,"
                    + " account_id INTEGER NOT NULL, kind TEXT NOT NULL, email TEXT NOT NULL, expires INTEGER NOT NULL)");
        }
    }

    // ------------------------------------------------------------------ accounts

    /**
     * Adds an account and returns its id. Addresses in the domains kept for tests (example.com,
     * .test, ...) always make a test account.
     */
    synchronized long create(String email, String name, String passwordHash, String role,
                             boolean mailVerified, boolean test) throws AccountException {
        // RETURN_GENERATED_KEYS lets the method read back the AUTOINCREMENT id of the new row.
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO accounts (email, name, password_hash, role, mail_verified, test, created)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            insert.setString(1, email);
            insert.setString(2, name);
            insert.setString(3, passwordHash);
            insert.setString(4, role);
            insert.setInt(5, mailVerified ? 1 : 0);
            // || binds tighter than ?:, so this reads (test || isTestAddress(email)) ? 1 : 0.
            insert.setInt(6, test || isTestAddress(email) ? 1 : 0);
            insert.setLong(7, System.currentTimeMillis());
            insert.executeUpdate();
            try (ResultSet keys = insert.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        } catch (SQLException e) {
            // Every SQLException goes through uniqueClash, which throws an IllegalStateException
            // itself when the failure is not a known clash.
            throw uniqueClash(e);
        }
    }

    static boolean isTestAddress(String email) {
        // The domain is the text after the last '@'. Without an '@', lastIndexOf gives -1, so the
        // whole string is taken from index 0.
        String domain = email.substring(email.lastIndexOf('@') + 1).toLowerCase(Locale.ROOT);
        // matches must cover the whole domain. "shop.example.org" fits the first branch and
        // "dev.test" the second. A bare "test" fits neither, because the second branch needs a
        // label before the dot.
        return domain.matches("(.+\\.)?example\\.(com|org|net)|.+\\.(test|example|invalid|localhost)");
    }

    /** Turns a unique-constraint failure into the error code of the column that clashed. */
    private static AccountException uniqueClash(SQLException e) {
        // String.valueOf turns a null message into "null". That matches no column, so the failure
        // becomes an IllegalStateException.
        String message = String.valueOf(e.getMessage());
        // The check depends on the driver naming the table.column of the violated constraint in
        // its message.
        if (message.contains("accounts.email")) return new AccountException("email_taken");
        if (message.contains("accounts.name") || message.contains("accounts.profile_name"))
            return new AccountException("name_taken");
        throw new IllegalStateException(e);
    }

    synchronized int count() {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT COUNT(*) FROM accounts")) {
            return rows.getInt(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lookups return null when no row matches. Through NOCASE they ignore ASCII case.
     */
    Account findById(long id) { return findOne("id = ?", id); }

    Account findByEmail(String email) { return findOne("email = ?", email); }

    Account accountByName(String name) { return findOne("name = ?", name); }

    Account findByProfile(String profileName) { return findOne("profile_name = ?", profileName); }

    /** A login is either the name or the address. */
    Account findByLogin(String login) { return findOne("name = ?1 OR email = ?1", login); }

    List<Account> testAccounts() { return findAll("test = ?", 1); }

    /**
     * "name = ?1 OR email = ?1" can match two accounts, one by name and one by address. In that
     * case the first row returned wins.
     */
    private Account findOne(String where, Object value) {
        List<Account> found = findAll(where, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * where is a fixed fragment from this class with a single bound value. The numbered ?1 in
     * findByLogin reuses that one binding for both comparisons.
     */
    private synchronized List<Account> findAll(String where, Object value) {
        try (PreparedStatement select = connection.prepareStatement(
                "SELECT id, email, name, password_hash, role, mail_verified, test, profile_name FROM accounts WHERE " + where)) {
            select.setObject(1, value);
            List<Account> found = new ArrayList<>();
            try (ResultSet rows = select.executeQuery()) {
                while (rows.next()) {
                    found.add(new Account(rows.getLong(1), rows.getString(2), rows.getString(3), rows.getString(4),
                            rows.getString(5), rows.getInt(6) != 0, rows.getInt(7) != 0, rows.getString(8)));
                }
            }
            return found;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    void setPassword(long id, String passwordHash) { update("password_hash = ?", passwordHash, id); }

    void recordLogin(long id) { update("last_login = ?", System.currentTimeMillis(), id); }

    void markMailVerified(long id) { update("mail_verified = ?", 1, id); }

    void linkProfile(long id, String profileName) { update("profile_name = ?", profileName, id); }

    void rename(long id, String name) throws AccountException { updateUnique("name = ?", name, id); }

    /** A new address is unverified until its mail is confirmed. */
    void changeEmail(long id, String email) throws AccountException {
        // The fragment fixes mail_verified to 0 and has one placeholder, so updateOrThrow binds
        // the email as parameter 1 and the id as parameter 2.
        updateUnique("mail_verified = 0, email = ?", email, id);
    }

    private void updateUnique(String set, Object value, long id) throws AccountException {
        try {
            updateOrThrow(set, value, id);
        } catch (SQLException e) {
            throw uniqueClash(e);
        }
    }

    /**
     * Every SQLException becomes an IllegalStateException here, including a unique clash on
     * profile_name raised through linkProfile.
     */
    private void update(String set, Object value, long id) {
        try {
            updateOrThrow(set, value, id);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An unknown id updates zero rows and raises no error.
     */
    private synchronized void updateOrThrow(String set, Object value, long id) throws SQLException {
        try (PreparedStatement update = connection.prepareStatement("UPDATE accounts SET " + set + " WHERE id = ?")) {
            update.setObject(1, value);
            update.setLong(2, id);
            update.executeUpdate();
        }
    }

    /** Removes the account with its sessions and tokens. */
    void delete(long id) {
        // Sessions and tokens go before the account row. Each of the three statements commits on
        // its own under the connection's default auto-commit.
        execute("DELETE FROM sessions WHERE account_id = ?", id);
        execute("DELETE FROM tokens WHERE account_id = ?", id);
        execute("DELETE FROM accounts WHERE id = ?", id);
    }

    // ------------------------------------------------------------------ sessions

    Session createSession(long accountId, String userAgent) {
        String token = randomToken();
        String refresh = randomToken();
        long now = System.currentTimeMillis();
        // If now is 0, the row gets expires 3,600,000 and refresh_expires 2,592,000,000.
        execute("INSERT INTO sessions (token_hash, refresh_hash, account_id, user_agent, expires, refresh_expires)"
                        + " VALUES (?, ?, ?, ?, ?, ?)", PasswordHash.sha256Hex(token), PasswordHash.sha256Hex(refresh),
                accountId, userAgent, now + SESSION_MILLIS, now + REFRESH_MILLIS);
        return new Session(token, refresh, accountId);
    }

    /**
     * The account of a live session token, or -1 when the token is unknown or expired.
     */
    synchronized long sessionAccount(String token) {
        // A null token returns -1 without touching the database.
        if (token == null) return -1;
        try (PreparedStatement select = connection.prepareStatement(
                "SELECT account_id FROM sessions WHERE token_hash = ? AND expires > ?")) {
            select.setString(1, PasswordHash.sha256Hex(token));
            select.setLong(2, System.currentTimeMillis());
            try (ResultSet rows = select.executeQuery()) {
                return rows.next() ? rows.getLong(1) : -1;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Renews the session of a refresh token with a fresh session token for another hour, or
     * returns null when the refresh token is unknown or expired.
     */
    synchronized Session findSession(String refreshToken) {
        if (refreshToken == null) return null;
        String refreshHash = PasswordHash.sha256Hex(refreshToken);
        try (PreparedStatement select = connection.prepareStatement(
                "SELECT account_id FROM sessions WHERE refresh_hash = ? AND refresh_expires > ?")) {
            select.setString(1, refreshHash);
            select.setLong(2, System.currentTimeMillis());
            try (ResultSet rows = select.executeQuery()) {
                if (!rows.next()) return null;
                long accountId = rows.getLong(1);
                String token = randomToken();
                // The old session token stops matching at once. The refresh token and
                // refresh_expires stay as they are, so renewals end 30 days after createSession
                // however often this runs.
                execute("UPDATE sessions SET token_hash = ?, expires = ? WHERE refresh_hash = ?",
                        PasswordHash.sha256Hex(token), System.currentTimeMillis() + SESSION_MILLIS, refreshHash);
                // The caller gets back the same refresh token it sent.
                return new Session(token, refreshToken, accountId);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    void endSession(String token) {
        execute("DELETE FROM sessions WHERE token_hash = ?", PasswordHash.sha256Hex(token));
    }

    /** Ends every session of the account but the one of keepToken (null keeps none). */
    void revokeSessionsExcept(long accountId, String keepToken) {
        // SQL IS NOT compares NULL as a value. With a null keepToken, every stored hash differs
        // from NULL, so all sessions of the account go, whereas != would match none.
        execute("DELETE FROM sessions WHERE account_id = ? AND token_hash IS NOT ?",
                accountId, keepToken == null ? null : PasswordHash.sha256Hex(keepToken));
    }

    // ------------------------------------------------------------------ mailed tokens

    /** A one-time token of the kind ("reset", "verify") for the address it is mailed to. */
    String issueToken(long accountId, String kind, String email, long lifetimeMillis) {
        String token = randomToken();
        execute("INSERT INTO tokens (token_hash, account_id, kind, email, expires) VALUES (?, ?, ?, ?, ?)",
                PasswordHash.sha256Hex(token), accountId, kind, email, System.currentTimeMillis() + lifetimeMillis);
        // The clear token is returned for mailing and exists nowhere in the table.
        return token;
    }

    /**
     * Uses up a token and returns its account, or -1 when it is unknown, expired, of another kind
     * or was mailed to an address the account no longer has.
     */
    synchronized long tokenAccount(String token, String kind) {
        if (token == null) return -1;
        String hash = PasswordHash.sha256Hex(token);
        // The join drops tokens of deleted accounts. The email condition drops tokens mailed
        // before changeEmail replaced the address.
        try (PreparedStatement select = connection.prepareStatement(
                "SELECT t.account_id FROM tokens t JOIN accounts a ON a.id = t.account_id"
                        + " WHERE t.token_hash = ? AND t.kind = ? AND t.expires > ? AND t.email = a.email")) {
            select.setString(1, hash);
            select.setString(2, kind);
            select.setLong(3, System.currentTimeMillis());
            try (ResultSet rows = select.executeQuery()) {
                if (!rows.next()) return -1;
                long accountId = rows.getLong(1);
                // The token is deleted within the same synchronized call that read it, so two
                // calls on this instance cannot both redeem it.
                execute("DELETE FROM tokens WHERE token_hash = ?", hash);
                return accountId;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void execute(String sql, Object... values) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // JDBC parameters are 1-based, hence i + 1.
            for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomToken() {
        // 32 random bytes, 256 bits, encode to 43 URL-safe Base64 characters without padding.
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    @Override
    public synchronized void close() throws SQLException {
        // The lock makes close wait for any statement a method is running.
        connection.close();
    }
}
