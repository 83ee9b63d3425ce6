/*
 * Opens the plugin's SQLite database in its data folder and hands out connections to it. Each
 * getConnection call opens a connection of its own, so the snapshot writer thread, async tasks
 * and the main thread never share one, and a transaction on one (as DataManager's batched deletes
 * run) never takes in another thread's statements. The database runs in WAL mode, where readers
 * do not wait for the writer, and each connection waits for a busy lock instead of failing at
 * once. initialize creates the snapshot table; ClaimManager creates its own tables.
 */
package com.caldato.seekinventory.database;

import com.caldato.seekinventory.SeekInventory;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DatabaseManager {
    private static final String DATABASE_FILE = "data.db";
    /**
     * Milliseconds a connection waits for another connection's write lock before giving up.
     */
    private static final String BUSY_TIMEOUT_MILLIS = "10000";

    private final SeekInventory plugin;
    private String url;
    /**
     * Held open from initialize to close, so the WAL files stay in place between the short-lived
     * connections; closing the last connection checkpoints the WAL into the database file.
     */
    private Connection keepAlive;
    /**
     * ROW_NUMBER() and the other window functions came with SQLite 3.25.0.
     */
    private boolean windowFunctions;

    public DatabaseManager(SeekInventory plugin) {
        this.plugin = plugin;
    }

    /**
     * A failure is reported and not thrown, as ClaimManager does with its tables; later queries
     * then fail and report on their own.
     */
    public void initialize() {
        File dataFolder = plugin.getDataFolder();
        dataFolder.mkdirs();
        url = "jdbc:sqlite:" + new File(dataFolder, DATABASE_FILE).getAbsolutePath();

        // id is AUTOINCREMENT so that the id of a deleted snapshot is never given to a new one,
        // since claim_taken rows refer to snapshots by id. The index serves the per-player,
        // per-type lookups ordered by time and the ROW_NUMBER() partitions of the cleanup.
        String createTable = "CREATE TABLE IF NOT EXISTS inventory_snapshots (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "player_name TEXT NOT NULL," +
                "snapshot_type TEXT NOT NULL," +
                "snapshot_data TEXT NOT NULL," +
                "created_at INTEGER NOT NULL" +
                ")";
        String createIndex = "CREATE INDEX IF NOT EXISTS idx_snapshots_player_type " +
                "ON inventory_snapshots(player_name, snapshot_type, created_at)";

        try {
            Class.forName("org.sqlite.JDBC");
            keepAlive = getConnection();
            try (Statement stmt = keepAlive.createStatement()) {
                stmt.execute("PRAGMA journal_mode=WAL");
                stmt.execute(createTable);
                stmt.execute(createIndex);
            }
            windowFunctions = isAtLeast(keepAlive.getMetaData().getDatabaseProductVersion(), 3, 25);
        } catch (ClassNotFoundException | SQLException e) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("error", e.getMessage());
            plugin.sendError(plugin.getLanguageManager().getMessage("console.database-init-failed", placeholders));
        }
    }

    /**
     * A new connection each call; the caller closes it.
     */
    public Connection getConnection() throws SQLException {
        Properties properties = new Properties();
        properties.setProperty("busy_timeout", BUSY_TIMEOUT_MILLIS);
        return DriverManager.getConnection(url, properties);
    }

    public boolean supportsWindowFunctions() {
        return windowFunctions;
    }

    public void close() {
        if (keepAlive != null) {
            try {
                keepAlive.close();
            } catch (SQLException ignored) {
            }
            keepAlive = null;
        }
    }

    /**
     * Compares a version such as "3.50.3" with major.minor; an unparsable version counts as older.
     */
    private static boolean isAtLeast(String version, int major, int minor) {
        String[] parts = version.split("\\.");
        try {
            int actualMajor = Integer.parseInt(parts[0]);
            int actualMinor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return actualMajor > major || (actualMajor == major && actualMinor >= minor);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
