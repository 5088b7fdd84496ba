/*
 * Keeps one JDBC connection to an H2 database in MySQL mode, under the plugin's data folder, and
 * runs the player queries on it. connect must run first, because it opens the connection and
 * creates the players table that every other method prepares statements against. Reads return
 * CompletableFutures that run on the default async pool, while savePlayerData starts its task and
 * returns nothing. An SQLException in any task is logged and rethrown wrapped, so a returned
 * future completes exceptionally.
 */
package callavan.manager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.bukkit.entity.Player;

import callavan.xLogin;
import callavan.xLogin.UserData;

public class DatabaseManager {

    private final xLogin plugin;
    /**
     * Set by connect and shared by every async task, so statements from several pool threads all
     * run on this one connection.
     */
    private Connection connection;

    public DatabaseManager(xLogin plugin) {
        this.plugin = plugin;
    }

    public void connect() {
        // The same URL that AdminCommand and xLogin open directly, so all of them see one database.
        String url = "jdbc:h2:" + new File(plugin.getDataFolder(), "database").getAbsolutePath() + "/data;MODE=MySQL";
        try {
            connection = DriverManager.getConnection(url);
            // Runs only after the connection opened. The column widths fit a 36-character UUID
            // string, 16-character names, 60-character hashes and 45-character IP text.
            try (PreparedStatement ps = prepare("CREATE TABLE IF NOT EXISTS players (uuid VARCHAR(36) PRIMARY KEY, username VARCHAR(16), "
                    + "password VARCHAR(60), ip VARCHAR(45), premium BOOLEAN DEFAULT FALSE, email VARCHAR(255), last_login TIMESTAMP)")) {
                ps.execute();
            }
        } catch (SQLException e) { plugin.getLogger().severe("No se pudo abrir la base de datos: " + e.getMessage()); }
    }

    public void close() {
        try { if (connection != null) connection.close(); } catch (SQLException ignored) {}
    }

    public CompletableFuture<UserData> loadPlayerData(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (ResultSet rs = prepare("SELECT password, ip, premium, email FROM players WHERE uuid = ?", uuid.toString()).executeQuery()) {
                // A missing row gives a future completed with null rather than a failed one, and
                // only the first matching row is read.
                return rs.next() ? new UserData(rs.getString("password"), rs.getString("ip"), rs.getBoolean("premium"), rs.getString("email")) : null;
            } catch (SQLException e) { throw failed(e); }
        });
    }

    /** Stores the account under the player's UUID with his current name, and sets last_login. */
    public void savePlayerData(Player player, UserData data) {
        // The future is not returned, so a failed save is only logged by failed and no caller can
        // wait for it or see the error.
        CompletableFuture.runAsync(() -> {
            // H2's MERGE with KEY (uuid) updates the row that has this UUID or inserts one, so one
            // UUID never gets two rows.
            try (PreparedStatement ps = prepare("MERGE INTO players (uuid, username, password, ip, premium, email, last_login) KEY (uuid) VALUES (?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)",
                    player.getUniqueId().toString(), player.getName(), data.getHashedPassword(), data.getIp(), data.isPremium(), data.getEmail())) {
                ps.executeUpdate();
            } catch (SQLException e) { throw failed(e); }
        });
    }

    public CompletableFuture<Integer> getTotalPlayerCount() {
        return CompletableFuture.supplyAsync(() -> {
            try (ResultSet rs = prepare("SELECT COUNT(*) FROM players").executeQuery()) {
                // COUNT(*) always yields exactly one row, so the result of next is not checked.
                rs.next();
                return rs.getInt(1);
            } catch (SQLException e) { throw failed(e); }
        });
    }

    public CompletableFuture<List<Map<String, String>>> getPlayerList(int offset, int pageSize) {
        return CompletableFuture.supplyAsync(() -> {
            List<Map<String, String>> players = new ArrayList<>();
            // Sorting by username before LIMIT and OFFSET keeps pages stable: offset 45 with
            // pageSize 45 returns the 46th to 90th names. Each row becomes a one-entry map keyed
            // "username".
            try (ResultSet rs = prepare("SELECT username FROM players ORDER BY username LIMIT ? OFFSET ?", pageSize, offset).executeQuery()) {
                while (rs.next()) players.add(Map.of("username", rs.getString("username")));
                return players;
            } catch (SQLException e) { throw failed(e); }
        });
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        ps.closeOnCompletion(); // queries close it with their ResultSet
        // JDBC parameters are numbered from 1, so params[0] binds the first placeholder.
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
        return ps;
    }

    /**
     * It returns rather than throws, so the lambdas write "throw failed(e)". CompletionException
     * is unchecked and keeps the SQLException as its cause.
     */
    private CompletionException failed(SQLException e) {
        plugin.getLogger().severe("Error de base de datos: " + e.getMessage());
        return new CompletionException(e);
    }
}
