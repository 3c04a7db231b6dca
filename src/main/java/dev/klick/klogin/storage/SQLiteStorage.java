/*
 * Stores accounts, sessions, the IPs each account recorded and temp-bans in an SQLite file over
 * one JDBC connection. That connection is opened by initialize, which must run before any other
 * call. All reads go through query, which maps the first row or returns a fallback, and all writes
 * go through update; both bind their parameters in order through prepare. SQL errors are logged
 * and never thrown, so a failed read looks like an empty one and a failed write looks like a
 * success.
 */
package dev.klick.klogin.storage;

import dev.klick.klogin.KLoginPlugin;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Accounts, sessions, the IPs accounts registered from, and temp-bans, kept in klogin.db in the data
 * folder over one connection. A failed query is logged and answers as if nothing were stored.
 */
public class SQLiteStorage {

    private final KLoginPlugin plugin;
    /**
     * Set by initialize, and stays null if opening failed; close checks for that.
     */
    private Connection connection;

    public SQLiteStorage(KLoginPlugin plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        try {
            plugin.getDataFolder().mkdirs();
            File file = new File(plugin.getDataFolder(), "klogin.db");
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            try (Statement statement = connection.createStatement()) {
                // IF NOT EXISTS keeps existing tables and rows across restarts, but an existing
                // table also keeps its old columns.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS players (uuid TEXT PRIMARY KEY,"
                    + " username TEXT NOT NULL, password_hash TEXT NOT NULL)");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS sessions (uuid TEXT PRIMARY KEY,"
                    + " ip TEXT NOT NULL, created_at INTEGER NOT NULL)");
                // The pair key lets one account hold many IPs and one IP many accounts, each pair
                // only once; recordIp relies on it to ignore repeats.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS player_ips (uuid TEXT NOT NULL,"
                    + " ip TEXT NOT NULL, PRIMARY KEY (uuid, ip))");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS bans (uuid TEXT PRIMARY KEY,"
                    + " until INTEGER NOT NULL, reason TEXT)");
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not open the database", e);
        }
    }

    public void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Could not close the database", e);
        }
    }

    public boolean isRegistered(UUID uuid) {
        // A failed lookup also yields null, so a database error reads as not registered.
        return getPasswordHash(uuid) != null;
    }

    public String getPasswordHash(UUID uuid) {
        return query("SELECT password_hash FROM players WHERE uuid = ?", rs -> rs.getString(1), null,
            uuid.toString());
    }

    public void registerPlayer(UUID uuid, String name, String hash) {
        // A second insert for the same uuid breaks the primary key; the error is logged and the
        // existing row stays.
        update("INSERT INTO players (uuid, username, password_hash) VALUES (?, ?, ?)",
            uuid.toString(), name, hash);
    }

    public void updatePassword(UUID uuid, String hash) {
        update("UPDATE players SET password_hash = ? WHERE uuid = ?", hash, uuid.toString());
    }

    public String getUsername(UUID uuid) {
        return query("SELECT username FROM players WHERE uuid = ?", rs -> rs.getString(1), null,
            uuid.toString());
    }

    public void saveSession(UUID uuid, String ip) {
        // The uuid key keeps one session per player, so saving from a new IP replaces the old row
        // and restarts its age.
        update("INSERT OR REPLACE INTO sessions (uuid, ip, created_at) VALUES (?, ?, ?)",
            uuid.toString(), ip, System.currentTimeMillis());
    }

    /**
     * A session counts only for the IP it was saved from and while it is younger than maxAgeMillis.
     */
    public boolean hasValidSession(UUID uuid, String ip, long maxAgeMillis) {
        // Example: with maxAgeMillis 3,600,000 at time T, created_at must be above T − 3,600,000.
        // With 0 the cutoff is now itself, so no earlier session passes.
        return query("SELECT 1 FROM sessions WHERE uuid = ? AND ip = ? AND created_at > ?", rs -> true,
            false, uuid.toString(), ip, System.currentTimeMillis() - maxAgeMillis);
    }

    public void recordIp(UUID uuid, String ip) {
        update("INSERT OR IGNORE INTO player_ips (uuid, ip) VALUES (?, ?)", uuid.toString(), ip);
    }

    /**
     * Every other account that recorded one of this player's IPs, with the IPs they share.
     */
    public Map<UUID, Set<String>> getAltsForPlayer(UUID uuid) {
        return query("SELECT other.uuid, other.ip FROM player_ips mine JOIN player_ips other"
                + " ON other.ip = mine.ip AND other.uuid <> mine.uuid WHERE mine.uuid = ?",
            rs -> {
                Map<UUID, Set<String>> alts = new LinkedHashMap<>();
                // A do-while, because query has already moved to the first row; a while
                // (rs.next()) loop would skip that row.
                do {
                    // The LinkedHashMap keeps accounts in row order; the TreeSet sorts each
                    // account's IPs and drops repeats.
                    alts.computeIfAbsent(UUID.fromString(rs.getString(1)), k -> new TreeSet<>())
                        .add(rs.getString(2));
                } while (rs.next());
                return alts;
            }, Map.of(), uuid.toString());
    }

    public void setBan(UUID uuid, long untilMillis, String reason) {
        // One ban per uuid; a new ban replaces the old end time and reason.
        update("INSERT OR REPLACE INTO bans (uuid, until, reason) VALUES (?, ?, ?)",
            uuid.toString(), untilMillis, reason);
    }

    /**
     * The end of the player's ban in epoch millis, or -1 when there is none or it has passed.
     */
    public long getBanExpiry(UUID uuid) {
        long until = query("SELECT until FROM bans WHERE uuid = ?", rs -> rs.getLong(1), -1L,
            uuid.toString());
        // An end time at or before now counts as no ban, so expired rows need no cleanup.
        return until > System.currentTimeMillis() ? until : -1;
    }

    private void update(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Database update failed", e);
        }
    }

    /**
     * Maps the first row, which the mapper may read on from, or gives the fallback when there is none.
     */
    private <T> T query(String sql, RowMapper<T> mapper, T fallback, Object... params) {
        // The result set closes when this method returns, so the mapper must read everything it
        // needs first, as getAltsForPlayer does.
        try (PreparedStatement statement = prepare(sql, params);
             ResultSet rs = statement.executeQuery()) {
            return rs.next() ? mapper.map(rs) : fallback;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Database query failed", e);
            return fallback;
        }
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters count from 1, so params must follow the order of the ? marks;
            // setObject binds Strings and Longs by their own type.
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    /**
     * Unlike java.util.function.Function, map may throw SQLException, which query then catches.
     */
    private interface RowMapper<T> {
        T map(ResultSet rs) throws SQLException;
    }
}
