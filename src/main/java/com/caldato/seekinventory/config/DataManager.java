/*
 * Stores and reads inventory snapshots in the inventory_snapshots table through DatabaseManager
 * connections. Each save is one row holding a player name, a type string, serialized data and a
 * creation time in epoch seconds. Full lists and counts are cached per player and type for one
 * minute, and saves and cleanups clear the affected entries. Two cleanup passes trim rows, one by
 * a per-group count limit and one by age; both collect ids first and then delete them in committed
 * batches. initialize must run before any query.
 */
package com.caldato.seekinventory.config;

import com.caldato.seekinventory.SeekInventory;
import com.caldato.seekinventory.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class DataManager {
    private final SeekInventory plugin;
    private final DatabaseManager databaseManager;
    
    /**
     * Values written to snapshot_type; cache keys and every query filter on these exact strings.
     */
    public static final String TYPE_INVENTORY = "inventory";
    public static final String TYPE_ENDERCHEST = "enderchest";
    public static final String TYPE_CURIOS = "curios";
    
    // 缓存相关
    private final ConcurrentHashMap<String, LinkedHashMap<Long, String>> snapshotListCache;
    /**
     * Both caches are keyed by playerName + "_" + type and share one timestamp map, so refreshing
     * either entry also makes the other look fresh for that key.
     */
    private final ConcurrentHashMap<String, Integer> snapshotCountCache;
    /**
     * One minute in milliseconds, compared with System.currentTimeMillis in isCacheValid.
     */
    private static final long CACHE_EXPIRE_TIME = 60000; // 1分钟
    private final ConcurrentHashMap<String, Long> cacheTimestamp;

    /** 清理快照时 DELETE 分批提交的批大小 */
    private static final int CLEAN_BATCH_SIZE = 500;
    
    public DataManager(SeekInventory plugin) {
        this.plugin = plugin;
        this.databaseManager = new DatabaseManager(plugin);
        this.snapshotListCache = new ConcurrentHashMap<>();
        this.snapshotCountCache = new ConcurrentHashMap<>();
        this.cacheTimestamp = new ConcurrentHashMap<>();
    }
    
    /**
     * 初始化数据管理器
     */
    public void initialize() {
        databaseManager.initialize();
    }
    
    /**
     * 保存玩家快照
     * 
     * @param playerName 玩家名称
     * @param type 物品栏类型
     * @param snapshotData 快照数据
     * @return 是否保存成功
     */
    public boolean saveSnapshot(String playerName, String type, String snapshotData) {
        // created_at is bound in epoch seconds, matching the cutoff math in cleanExpiredSnapshots
        // and the keys returned by getSnapshots.
        String sql = "INSERT INTO inventory_snapshots (player_name, snapshot_type, snapshot_data, created_at) VALUES (?, ?, ?, ?)";
        
        Connection conn = null;
        PreparedStatement stmt = null;
        
        try {
            conn = databaseManager.getConnection();
            stmt = conn.prepareStatement(sql);
            
            stmt.setString(1, playerName);
            stmt.setString(2, type);
            stmt.setString(3, snapshotData);
            stmt.setLong(4, System.currentTimeMillis() / 1000); // 使用秒级时间戳
            
            // The player's cache entry for this type is dropped only after the insert succeeds;
            // entries for other types stay cached.
            stmt.executeUpdate();
            
            // 清除缓存
            invalidateCache(playerName, type);
            
            return true;
            
        } catch (SQLException e) {
            // Errors are reported and false is returned; finally closes the statement and
            // connection in every case and ignores close errors.
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("error", e.getMessage());
            plugin.sendError(plugin.getLanguageManager().getMessage("snapshot.save-failed", placeholders));
            e.printStackTrace();
            return false;
        } finally {
            if (stmt != null) {
                try { stmt.close(); } catch (SQLException e) {}
            }
            if (conn != null) {
                try { conn.close(); } catch (SQLException e) {}
            }
        }
    }
    
    /**
     * 清理旧快照（超过最大数量，每个玩家的每个type保留指定数量）
     */
    public void cleanAllOldSnapshots() {
        // Read on each call, so a config reload takes effect at the next cleanup.
        int maxSnapshots = plugin.getConfigManager().getMaxSnapshots();
        // Ranks each player's rows per type from newest to oldest, with id breaking ties within
        // one second, and selects rows past the limit. Example: with maxSnapshots 10 and 13 rows
        // in a group, ranks 11 to 13 (the three oldest) are selected.
        String sql = "SELECT id FROM (" +
                "SELECT id, ROW_NUMBER() OVER (PARTITION BY player_name, snapshot_type ORDER BY created_at DESC, id DESC) AS rn " +
                "FROM inventory_snapshots" +
                ") AS ranked WHERE rn > ?";

        try (Connection conn = databaseManager.getConnection()) {
            List<Long> ids = new ArrayList<Long>();

            if (databaseManager.supportsWindowFunctions()) {
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setInt(1, maxSnapshots);

                    try (ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) ids.add(rs.getLong(1));
                    }
                }
            } else {
                // Used when window functions are unsupported: the same ordering lets one pass
                // count the rank inside each player-and-type group.
                String scanSql = "SELECT id, player_name, snapshot_type FROM inventory_snapshots ORDER BY player_name, snapshot_type, created_at DESC, id DESC";

                try (PreparedStatement stmt = conn.prepareStatement(scanSql);
                     ResultSet rs = stmt.executeQuery()) {
                    String lastPlayer = null;
                    String lastType = null;
                    int rank = 0;

                    while (rs.next()) {
                        String player = rs.getString(2);
                        String type = rs.getString(3);

                        // A change in either player or type starts a new group at rank 1;
                        // Objects.equals also groups null names together.
                        if (!Objects.equals(player, lastPlayer) || !Objects.equals(type, lastType)) {
                            lastPlayer = player;
                            lastType = type;
                            rank = 1;
                        } else {
                            rank++;
                        }

                        if (rank > maxSnapshots) ids.add(rs.getLong(1));
                    }
                }
            }

            // Runs on the same connection once the scan's result set is closed; the cache is
            // cleared only when at least one row was removed.
            int deleted = deleteSnapshotsByIds(conn, ids);

            if (deleted > 0) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("count", String.valueOf(deleted));
                plugin.sendMessage(plugin.getLanguageManager().getMessage("snapshot.clean-success", placeholders));
                clearAllCache();
            }

        } catch (SQLException e) {
            // Errors are reported and swallowed, so the caller gets no exception.
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("error", e.getMessage());
            plugin.sendError(plugin.getLanguageManager().getMessage("snapshot.clean-old-failed", placeholders));
        }
    }

    /**
     * Deletes in chunks of CLEAN_BATCH_SIZE with auto-commit off and commits after each chunk, so
     * 1203 ids run as 500, 500 and 203 with three commits. A failure rolls back only the
     * unfinished chunk and rethrows, and the original auto-commit setting is always restored. An
     * empty list returns 0 without touching the connection.
     */
    private int deleteSnapshotsByIds(Connection conn, List<Long> ids) throws SQLException {
        if (ids.isEmpty()) return 0;

        int deleted = 0;
        boolean autoCommit = conn.getAutoCommit();

        try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM inventory_snapshots WHERE id = ?")) {
            conn.setAutoCommit(false);

            for (int from = 0; from < ids.size(); from += CLEAN_BATCH_SIZE) {
                int to = Math.min(ids.size(), from + CLEAN_BATCH_SIZE);

                for (int i = from; i < to; i++) {
                    stmt.setLong(1, ids.get(i));
                    stmt.addBatch();
                }

                for (int n : stmt.executeBatch()) {
                    // Only positive counts are added, so a driver reporting
                    // Statement.SUCCESS_NO_INFO (-2) adds nothing to the total.
                    if (n > 0) deleted += n;
                }

                conn.commit();
            }
        } catch (SQLException e) {
            try { conn.rollback(); } catch (SQLException ignored) {}
            throw e;
        } finally {
            conn.setAutoCommit(autoCommit);
        }

        return deleted;
    }
    
    /**
     * 清理过期快照（超过指定天数）
     */
    public void cleanExpiredSnapshots(int days) {
        // The cutoff is in epoch seconds, and 24L keeps the math in long so large day counts do
        // not overflow int. Example: days 3 subtracts 259200 seconds.
        long cutoffTimestamp = (System.currentTimeMillis() / 1000) - (days * 24L * 60 * 60);
        String sql = "SELECT id FROM inventory_snapshots WHERE created_at < ?";

        try (Connection conn = databaseManager.getConnection()) {
            List<Long> ids = new ArrayList<Long>();

            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setLong(1, cutoffTimestamp);

                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) ids.add(rs.getLong(1));
                }
            }

            int deleted = deleteSnapshotsByIds(conn, ids);

            if (deleted > 0) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("count", String.valueOf(deleted));
                placeholders.put("days", String.valueOf(days));
                plugin.sendMessage(plugin.getLanguageManager().getMessage("snapshot.clean-expired-success", placeholders));
                clearAllCache();
            }

        } catch (SQLException e) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("error", e.getMessage());
            plugin.sendError(plugin.getLanguageManager().getMessage("snapshot.clean-expired-failed", placeholders));
        }
    }
    
    /**
     * 获取玩家快照列表（带缓存）
     */
    public LinkedHashMap<Long, String> getSnapshots(String playerName, String type) {
        String cacheKey = playerName + "_" + type;
        
        // 检查缓存
        if (isCacheValid(cacheKey)) {
            LinkedHashMap<Long, String> cached = snapshotListCache.get(cacheKey);
            if (cached != null) {
                // A cache hit returns a copy, so the caller's changes never reach the cached map.
                return new LinkedHashMap<>(cached);
            }
        }
        
        // Rows arrive newest first and keep that order; rows sharing a created_at value share one
        // key, so only the last one read remains.
        LinkedHashMap<Long, String> snapshots = new LinkedHashMap<>();
        String sql = "SELECT created_at, snapshot_data FROM inventory_snapshots WHERE player_name = ? AND snapshot_type = ? ORDER BY created_at DESC";
        
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, playerName);
            stmt.setString(2, type);
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    long timestamp = rs.getLong("created_at");
                    String data = rs.getString("snapshot_data");
                    snapshots.put(timestamp, data);
                }
            }
            
            // 更新缓存
            snapshotListCache.put(cacheKey, new LinkedHashMap<>(snapshots));
            // A copy is cached, so changes to the map returned below never reach the cache; on an
            // SQL error nothing is cached and an empty or partly filled map is returned.
            cacheTimestamp.put(cacheKey, System.currentTimeMillis());
            
        } catch (SQLException e) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("error", e.getMessage());
            plugin.sendError(plugin.getLanguageManager().getMessage("snapshot.get-list-failed", placeholders));
            e.printStackTrace();
        }
        
        return snapshots;
    }
    
    /**
     * 获取特定快照的数据（不使用缓存）
     * @param playerName 玩家名称
     * @param type 快照类型
     * @param snapshotIndex 快照索引（0-based）
     * @return 快照数据，如果不存在返回null
     */
    public String getSnapshot(String playerName, String type, int snapshotIndex) {
        // Index 0 is the newest snapshot, and an index at or beyond the row count returns null.
        // The cache is bypassed, so a snapshot saved moments ago is visible.
        String sql = "SELECT snapshot_data FROM inventory_snapshots " +
                     "WHERE player_name = ? AND snapshot_type = ? " +
                     "ORDER BY created_at DESC LIMIT 1 OFFSET ?";
        
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, playerName);
            stmt.setString(2, type);
            stmt.setInt(3, snapshotIndex);
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("snapshot_data");
                }
            }
            
        } catch (SQLException e) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("error", e.getMessage());
            plugin.sendError(plugin.getLanguageManager().getMessage("snapshot.get-snapshot-failed", placeholders));
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * 获取玩家快照数量（带缓存）
     */
    public int getSnapshotCount(String playerName, String type) {
        String cacheKey = playerName + "_" + type;
        
        // 检查缓存
        if (isCacheValid(cacheKey)) {
            Integer cached = snapshotCountCache.get(cacheKey);
            if (cached != null) {
                return cached;
            }
        }
        
        String sql = "SELECT COUNT(*) FROM inventory_snapshots WHERE player_name = ? AND snapshot_type = ?";
        
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, playerName);
            stmt.setString(2, type);
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    int count = rs.getInt(1);
                    snapshotCountCache.put(cacheKey, count);
                    cacheTimestamp.put(cacheKey, System.currentTimeMillis());
                    return count;
                }
            }
            
        } catch (SQLException e) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("error", e.getMessage());
            plugin.sendError(plugin.getLanguageManager().getMessage("snapshot.get-count-failed", placeholders));
        }
        
        // Reached on an error or an empty result; the 0 is not cached, so the next call queries
        // again.
        return 0;
    }
    
    /**
     * 检查缓存是否有效
     */
    private boolean isCacheValid(String cacheKey) {
        Long timestamp = cacheTimestamp.get(cacheKey);
        if (timestamp == null) {
            return false;
        }
        // An entry stamped at t is valid while less than 60000 ms have passed; at exactly 60000 ms
        // it is stale.
        return System.currentTimeMillis() - timestamp < CACHE_EXPIRE_TIME;
    }
    
    /**
     * 清除指定玩家的缓存
     */
    private void invalidateCache(String playerName, String type) {
        // Must build the same key as getSnapshots and getSnapshotCount for the removal to hit
        // their entries.
        String cacheKey = playerName + "_" + type;
        snapshotListCache.remove(cacheKey);
        snapshotCountCache.remove(cacheKey);
        cacheTimestamp.remove(cacheKey);
    }
    
    /**
     * 清除所有缓存
     */
    public void clearAllCache() {
        // Drops every player's entries, because cleanups delete across all players and types, and
        // sends a cache-cleared message on each call.
        snapshotListCache.clear();
        snapshotCountCache.clear();
        cacheTimestamp.clear();
        plugin.sendMessage(plugin.getLanguageManager().getMessage("snapshot.cache-cleared"));
    }
    
    /**
     * 关闭数据源
     */
    public void close() {
        databaseManager.close();
    }
    
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
}
