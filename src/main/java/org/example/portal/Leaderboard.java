package org.example.portal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The boards, read from the game server's SQLite file (its tables profiles, ratings,
 * ranked_state and device_keys). Without that file every board is empty. Renames and device
 * links are written in a transaction that {@link #persist()} commits.
 */
final class Leaderboard implements AutoCloseable {
    /** Ratings below these bounds give the tiers thrall, karl, jarl, einherjer and valkyrie; above is valhalla. */
    private static final int[] TIER_BOUNDS = {1200, 1400, 1600, 1800, 2000};
    /** Five placement matches put a player on the ranked board. */
    private static final int PLACEMENT_MATCHES = 5;

    /** One board row; accountId and email belong to the linked account, null without one. */
    record Entry(int rank, String accountId, String email, String name, long value, int tier, int level, long xp) {
        /** The number the page shows: the rating, the level or the best wave. */
        long score() { return value; }
    }

    record LeaderboardPage(String board, int season, int currentSeason, int total, List<Entry> entries) {
        int latestSeason() { return currentSeason; }

        List<Entry> rows() { return entries; }
    }

    /** outcome is "linked" or "already"; error is an error code, null when the link stands. */
    record DeviceLinkResult(String outcome, String profileId, String error) {}

    /** online counts the profiles the game server saved in the last five minutes. */
    record Stats(int online, int lobbies, int profiles, int season) {}

    private final Connection connection;
    private final Accounts accounts;
    /** True while renames or links wait for {@link #persist()}; else each read ends its transaction. */
    private boolean pending;

    Leaderboard(Path gameDatabase, Accounts accounts) throws SQLException {
        this.accounts = accounts;
        // sqlite would create a missing file; a missing game database means no boards instead
        this.connection = Files.isRegularFile(gameDatabase)
                ? DriverManager.getConnection("jdbc:sqlite:" + gameDatabase) : null;
        if (connection != null) connection.setAutoCommit(false);
    }

    /** A trimmed name of 2 to 16 letters, digits, spaces, _ - or ., or null. */
    String cleanName(String raw) {
        String name = raw.trim().replaceAll("\\s+", " ");
        return name.matches("[\\p{L}\\p{N} _.-]{2,16}") ? name : null;
    }

    synchronized LeaderboardPage page(String board, int season, int limit, int offset) {
        int current = currentSeason();
        int shown = season <= 0 ? current : season;
        if (connection == null) return new LeaderboardPage(board, shown, current, 0, List.of());
        String from = switch (board) {
            case "ranked" -> " FROM ratings r LEFT JOIN profiles p ON p.id = r.profile_id WHERE r.season = ? AND r.matches >= ?";
            case "xp" -> " FROM profiles p WHERE p.xp > ?";
            default -> " FROM profiles p WHERE p.best_wave > ?";
        };
        String columns = switch (board) {
            case "ranked" -> "SELECT r.name, r.r, COALESCE(p.level, 0), COALESCE(p.xp, 0)";
            case "xp" -> "SELECT p.name, p.level, p.level, p.xp";
            default -> "SELECT p.name, p.best_wave, p.level, p.xp";
        };
        String order = board.equals("ranked") ? " ORDER BY r.r DESC, r.name" : board.equals("xp")
                ? " ORDER BY p.xp DESC, p.name" : " ORDER BY p.best_wave DESC, p.name";
        // the ranked board takes season and placement matches, the others skip empty profiles
        List<Object> where = board.equals("ranked") ? List.of(shown, PLACEMENT_MATCHES) : List.of(0);
        try {
            int total = ((Number) query("SELECT COUNT(*)" + from, where.toArray()).get(0)[0]).intValue();
            List<Entry> entries = new ArrayList<>();
            List<Object> paged = new ArrayList<>(where);
            paged.addAll(List.of(limit, offset));
            for (Object[] row : query(columns + from + order + " LIMIT ? OFFSET ?", paged.toArray())) {
                String name = (String) row[0];
                long value = Math.round(((Number) row[1]).doubleValue());
                Accounts.Account account = accounts.findByProfile(name);
                entries.add(new Entry(offset + entries.size() + 1,
                        account == null ? null : String.valueOf(account.id()), account == null ? null : account.email(),
                        name, value, board.equals("ranked") ? tier(value) : -1,
                        ((Number) row[2]).intValue(), ((Number) row[3]).longValue()));
            }
            return new LeaderboardPage(board, shown, current, total, entries);
        } catch (SQLException e) {
            throw new IllegalStateException("cannot read the " + board + " board: " + e.getMessage(), e);
        }
    }

    static int tier(long rating) {
        int tier = 0;
        while (tier < TIER_BOUNDS.length && rating >= TIER_BOUNDS[tier]) tier++;
        return tier;
    }

    /** The id of the profile with that name, in any case, or null. */
    synchronized String profileFor(String name) {
        if (connection == null) return null;
        try {
            List<Object[]> rows = query("SELECT id FROM profiles WHERE name = ? COLLATE NOCASE", name);
            return rows.isEmpty() ? null : (String) rows.get(0)[0];
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Renames a linked profile and the account's link with it. Returns null when done, or the
     * error code when another profile has the name.
     */
    synchronized String renameProfile(String profileName, String newName) {
        String id = profileFor(profileName);
        String other = profileFor(newName);
        if (other != null && !other.equals(id)) return "name_taken_profile";
        Accounts.Account account = accounts.findByProfile(profileName);
        try {
            if (id != null) {
                update("UPDATE profiles SET name = ? WHERE id = ?", newName, id);
                update("UPDATE ratings SET name = ? WHERE profile_id = ?", newName, id);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        if (account != null) accounts.linkProfile(account.id(), newName);
        return null;
    }

    /** Links the profile of the device whose key hashes to keyHash to the account. */
    synchronized DeviceLinkResult linkDevice(long accountId, String keyHash) {
        if (connection == null) return new DeviceLinkResult(null, null, "unknown_device");
        try {
            List<Object[]> rows = query("SELECT p.id, p.name FROM device_keys k JOIN profiles p ON p.id = k.profile_id"
                    + " WHERE k.key_hash = ?", keyHash);
            if (rows.isEmpty()) return new DeviceLinkResult(null, null, "unknown_device");
            String profileId = (String) rows.get(0)[0];
            String name = (String) rows.get(0)[1];
            Accounts.Account holder = accounts.findByProfile(name);
            if (holder != null && holder.id() != accountId) return new DeviceLinkResult(null, profileId, "profile_linked");
            if (holder != null) return new DeviceLinkResult("already", profileId, null);
            // the account takes over the profile and its name
            Accounts.Account account = accounts.findById(accountId);
            accounts.linkProfile(accountId, name);
            if (!account.name().equalsIgnoreCase(name) && accounts.accountByName(name) == null) {
                try {
                    accounts.rename(accountId, name);
                } catch (Accounts.AccountException ignored) {
                    // a parallel registration took the name; the account keeps its own
                }
            }
            return new DeviceLinkResult("linked", profileId, null);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized Stats stats() {
        int season = currentSeason();
        if (connection == null) return new Stats(0, 0, 0, season);
        try {
            int profiles = ((Number) query("SELECT COUNT(*) FROM profiles").get(0)[0]).intValue();
            int online = ((Number) query("SELECT COUNT(*) FROM profiles WHERE updated > ?",
                    System.currentTimeMillis() - 300_000L).get(0)[0]).intValue();
            // lobbies live in the game server's memory only; the file does not hold them
            return new Stats(online, 0, profiles, season);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running ranked season, at least 1. */
    private int currentSeason() {
        if (connection == null) return 1;
        try {
            List<Object[]> rows = query("SELECT season FROM ranked_state WHERE id = ?", 1);
            return rows.isEmpty() ? 1 : Math.max(1, ((Number) rows.get(0)[0]).intValue());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Commits the renames and links made since the last call. */
    synchronized void persist() {
        if (connection == null) return;
        try {
            connection.commit();
            pending = false;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<Object[]> query(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
            List<Object[]> rows = new ArrayList<>();
            try (ResultSet result = statement.executeQuery()) {
                int columns = result.getMetaData().getColumnCount();
                while (result.next()) {
                    Object[] row = new Object[columns];
                    for (int c = 0; c < columns; c++) row[c] = result.getObject(c + 1);
                    rows.add(row);
                }
            }
            // an open read would keep the game server from writing
            if (!pending) connection.commit();
            return rows;
        }
    }

    private void update(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
            statement.executeUpdate();
            pending = true;
        }
    }

    @Override
    public synchronized void close() throws SQLException {
        if (connection != null) connection.close();
    }
}
