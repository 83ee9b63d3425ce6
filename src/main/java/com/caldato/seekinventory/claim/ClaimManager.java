/*
 * Keeps claim grants, lit snapshot slots and claim logs for players, backed by three SQL tables
 * and two in-memory maps. initialize must run first: it creates the tables and loads every
 * unexpired grant with uses left into the grants map, which all later grant lookups read. A claim
 * goes through getUsableGrant and loadTakenSlots for display, then tryConsume. tryConsume checks
 * the grant, lights the slot in the shared taken set and lowers the count in memory before writing
 * both to the database. Snapshots are read from inventory_snapshots and turned into slot-to-item
 * maps; logs are written per claim and later marked reported, and cleanup prunes the tables and
 * both caches.
 */
package com.caldato.seekinventory.claim;

import com.caldato.seekinventory.SeekInventory;
import com.caldato.seekinventory.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;
import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;

/**
 * 补领管理器
 * 管理补领授予数据（claim_grants）、已领取槽位记录（claim_taken）和领取日志（claim_logs）。
 *
 * - claim_grants：grant/revoke 时写库；领取时内存扣减次数并异步落库。
 * - claim_taken：已领取集合 (player, snapshot_id, slot)，首次查询时从库加载到内存 Set。
 * - claim_logs：每次成功领取一条；cleanup 中清理已上报的旧记录。
 */
public class ClaimManager {

    /** 领取尝试结果 */
    public enum ConsumeResult {
        SUCCESS,       // 领取成功，已扣减 1 次
        NO_GRANT,      // 无该类型授予
        EXPIRED,       // 授予已过期
        EXHAUSTED,     // 授予次数已用尽
        ALREADY_TAKEN // 该槽位已被点亮过
    }

    /** 快照只读视图 */
    public static class SnapshotEntry {
        private final long id;
        private final String playerName;
        /**
         * Snapshot type; parseSnapshotItems picks the slot layout from it ("curios", "inventory",
         * or anything else as 27 slots).
         */
        private final String type;
        private final long createdAt;
        /**
         * Serialized inventory text; null when the entry came from listSnapshots, which
         * parseSnapshotItems treats as no items.
         */
        private final String data;

        public SnapshotEntry(long id, String playerName, String type, long createdAt, String data) {
            this.id = id;
            this.playerName = playerName;
            this.type = type;
            this.createdAt = createdAt;
            this.data = data;
        }

        public long getId() { return id; }
        public String getPlayerName() { return playerName; }
        public String getType() { return type; }
        public long getCreatedAt() { return createdAt; }
        public String getData() { return data; }
    }

    private final SeekInventory plugin;
    /**
     * Resolved once in the constructor, so the plugin's data manager must already hold a database
     * manager when this class is built.
     */
    private final DatabaseManager databaseManager;
    /** 内存授予缓存：key = lowercase(playerName)|grantType */
    private final ConcurrentHashMap<String, ClaimGrant> grants = new ConcurrentHashMap<>();
    /** 已领槽位内存缓存：key = lowercase(playerName)|snapshotId，value = 已点亮 slot 集 */
    private final ConcurrentHashMap<String, Set<Integer>> takenCache = new ConcurrentHashMap<>();

    public ClaimManager(SeekInventory plugin) {
        this.plugin = plugin;
        this.databaseManager = plugin.getDataManager().getDatabaseManager();
    }

    // ============================================================
    // 初始化
    // ============================================================

    /** 建表 + 加载未过期授予到缓存 */
    public void initialize() {
        // Tables must exist before loadGrants runs its SELECT, otherwise the first start on an
        // empty database would fail to load.
        createTables();
        loadGrants();
    }

    /**
     * Every statement uses IF NOT EXISTS, so calling this on each start leaves existing tables and
     * rows untouched; a failure is only reported, not thrown.
     */
    private void createTables() {
        String createGrants = "CREATE TABLE IF NOT EXISTS claim_grants (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "player_name TEXT NOT NULL," +
                "grant_type TEXT NOT NULL," +
                "remaining INTEGER NOT NULL," +
                "total INTEGER NOT NULL," +
                "granter TEXT NOT NULL," +
                "created_at INTEGER NOT NULL," +
                "expire_at INTEGER NOT NULL," +
                "UNIQUE(player_name, grant_type)" +
                ")";

        String createTaken = "CREATE TABLE IF NOT EXISTS claim_taken (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "player_name TEXT NOT NULL," +
                "snapshot_id INTEGER NOT NULL," +
                "slot INTEGER NOT NULL," +
                "taken_at INTEGER NOT NULL," +
                "UNIQUE(player_name, snapshot_id, slot)" +
                ")";

        String createLogs = "CREATE TABLE IF NOT EXISTS claim_logs (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "player_name TEXT NOT NULL," +
                "grant_type TEXT NOT NULL," +
                "snapshot_id INTEGER NOT NULL," +
                "snapshot_time INTEGER NOT NULL," +
                "item_summary TEXT NOT NULL," +
                "item_count INTEGER NOT NULL," +
                "remaining_after INTEGER NOT NULL," +
                "claimed_at INTEGER NOT NULL," +
                "reported INTEGER NOT NULL DEFAULT 0" +
                ")";

        String idxTaken = "CREATE INDEX IF NOT EXISTS idx_claim_taken_lookup ON claim_taken(player_name, snapshot_id)";
        String idxLogsPlayer = "CREATE INDEX IF NOT EXISTS idx_claim_logs_player ON claim_logs(player_name, claimed_at DESC)";
        String idxLogsReported = "CREATE INDEX IF NOT EXISTS idx_claim_logs_reported ON claim_logs(reported)";

        try (Connection conn = databaseManager.getConnection();
             Statement stmt = conn.createStatement()) {
            stmt.execute(createGrants);
            stmt.execute(createTaken);
            stmt.execute(createLogs);
            stmt.execute(idxTaken);
            stmt.execute(idxLogsPlayer);
            stmt.execute(idxLogsReported);
            plugin.sendMessage(plugin.getLanguageManager().getMessage("claim.table-created"));
        } catch (SQLException e) {
            Map<String, String> ph = new HashMap<>(); ph.put("error", e.getMessage());
            plugin.sendError(plugin.getLanguageManager().getMessage("claim.table-create-failed", ph));
        }
    }

    /**
     * Rows already expired or with no uses left are skipped, so the map starts holding only grants
     * that can still be used.
     */
    private void loadGrants() {
        String sql = "SELECT player_name, grant_type, remaining, total, granter, created_at, expire_at FROM claim_grants WHERE expire_at > ? AND remaining > 0";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // Timestamps are compared in seconds since the epoch, the unit now() returns and every
            // stored time uses.
            stmt.setLong(1, now());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    ClaimGrant grant = new ClaimGrant(
                            rs.getString("player_name"), rs.getString("grant_type"),
                            rs.getInt("remaining"), rs.getInt("total"), rs.getString("granter"),
                            rs.getLong("created_at"), rs.getLong("expire_at")
                    );
                    // The cache key is built from the name as stored, lowercased, so later lookups
                    // match whatever case the caller passes.
                    grants.put(key(grant.getPlayerName(), grant.getGrantType()), grant);
                }
            }
            Map<String, String> ph = new HashMap<>(); ph.put("count", String.valueOf(grants.size()));
            plugin.sendMessage(plugin.getLanguageManager().getMessage("claim.grants-loaded", ph));
        } catch (SQLException e) {
            Map<String, String> ph = new HashMap<>(); ph.put("error", e.getMessage());
            plugin.sendError(plugin.getLanguageManager().getMessage("claim.grants-load-failed", ph));
        }
    }

    // ============================================================
    // 授予 / 收回
    // ============================================================

    /**
     * 授予/续签：已存在则 remaining 累加、expire_at 取较大值（叠加+续签）。
     *
     * 整个流程在 grants map 的监视器上串行化，DB 写与缓存更新保持一致。
     *
     * @return 操作后的授予对象，或 null（DB 失败时）
     */
    public ClaimGrant grant(String playerName, String type, int count, int hours, String granter) {
        String cacheKey = key(playerName, type);
        long current = now();
        // hours is widened to long by the 3600L factor, so large values cannot overflow; for
        // example 24 hours from now = 1000 gives 1000 + 86400 = 87400.
        long newExpire = current + hours * 3600L;

        // 以 grants map 锁为粒度串行化 grant 操作
        synchronized (grants) {
            ClaimGrant exist = grants.get(cacheKey);
            // The unique key on the table is case-sensitive, so a renewal writes under the name
            // already stored; "steve" after "Steve" replaces the row instead of adding another.
            String name = exist == null ? playerName : exist.getPlayerName();
            int newRemaining;
            int newTotal;
            long createdAt;
            long expireAt;
            // An expired cached grant is treated like a missing one: its leftover uses are dropped
            // and count becomes both remaining and total.
            if (exist == null || exist.isExpired()) {
                // 新授或旧授已过期 —— 完整重置
                newRemaining = count;
                newTotal = count;
                createdAt = current;
                expireAt = newExpire;
            } else {
                // 已有未过期授予 —— 叠加（remaining 递增）+ 续签（expire 取较大值）
                newRemaining = exist.getRemaining() + count;
                newTotal = exist.getTotal() + count;
                createdAt = exist.getCreatedAt();   // 保留最初授予时间
                // The later expiry wins, so a shorter renewal never shortens a grant; an existing
                // expiry of 90000 against a new one of 87400 stays 90000.
                expireAt = Math.max(exist.getExpireAt(), newExpire);
            }

            String sql = "INSERT OR REPLACE INTO claim_grants (player_name, grant_type, remaining, total, granter, created_at, expire_at) VALUES (?, ?, ?, ?, ?, ?, ?)";
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, name);
                stmt.setString(2, type);
                stmt.setInt(3, newRemaining);
                stmt.setInt(4, newTotal);
                stmt.setString(5, granter);
                stmt.setLong(6, createdAt);
                stmt.setLong(7, expireAt);
                stmt.executeUpdate();
            } catch (SQLException e) {
                Map<String, String> ph = new HashMap<>(); ph.put("error", e.getMessage());
                plugin.sendError(plugin.getLanguageManager().getMessage("claim.grant-save-failed", ph));
                // The cache is left unchanged when the write fails, so memory never shows a grant
                // the database does not hold.
                return null;
            }

            ClaimGrant grant = new ClaimGrant(name, type, newRemaining, newTotal, granter, createdAt, expireAt);
            // A new ClaimGrant object replaces the cached one; code holding the previous object
            // keeps seeing the old counts.
            grants.put(cacheKey, grant);
            return grant;
        }
    }

    /** 收回授予：type 为 null 时收回该玩家所有类型；返回受影响行数 */
    public int revoke(String playerName, String type) {
        // The player match ignores case in SQL, mirroring the lowercased cache keys.
        String sql = type == null
                ? "DELETE FROM claim_grants WHERE player_name = ? COLLATE NOCASE"
                : "DELETE FROM claim_grants WHERE player_name = ? COLLATE NOCASE AND grant_type = ?";
        int deleted = 0;
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerName);
            if (type != null) stmt.setString(2, type);
            deleted = stmt.executeUpdate();
        } catch (SQLException e) {
            Map<String, String> ph = new HashMap<>(); ph.put("error", e.getMessage());
            plugin.sendError(plugin.getLanguageManager().getMessage("claim.grant-revoke-failed", ph));
            // On a database error the cache is not touched and 0 is returned, the same value as
            // when no row matched.
            return 0;
        }
        if (type == null) {
            // 清掉该玩家所有类型
            for (String t : allTypes()) grants.remove(key(playerName, t));
        } else {
            grants.remove(key(playerName, type));
        }
        return deleted;
    }

    /** 查某类型的可用授予；不存在或不可用时返回 null */
    public ClaimGrant getUsableGrant(String playerName, String type) {
        ClaimGrant grant = grants.get(key(playerName, type));
        if (grant == null) return null;
        // isUsable filters out grants that are expired or used up, so callers only get a grant
        // that can be consumed now.
        if (!grant.isUsable()) return null;
        return grant;
    }

    /** 查授予（含过期、用尽等状态） */
    public ClaimGrant getGrant(String playerName, String type) {
        // Unlike getUsableGrant this returns the cached object whatever its state, or null when
        // nothing is cached for the pair.
        return grants.get(key(playerName, type));
    }

    /** 玩家可用授予列表（仅 usable） */
    public List<ClaimGrant> getUsableGrants(String playerName) {
        List<ClaimGrant> list = new ArrayList<>();
        // Results follow the order of allTypes, at most one grant per type.
        for (String type : allTypes()) {
            ClaimGrant grant = getUsableGrant(playerName, type);
            if (grant != null) list.add(grant);
        }
        return list;
    }

    /** 全服活跃授予列表（仅 usable） */
    public List<ClaimGrant> getAllUsableGrants() {
        List<ClaimGrant> list = new ArrayList<>();
        for (ClaimGrant grant : grants.values()) {
            if (grant.isUsable()) list.add(grant);
        }
        // 按过期时间升序排列，最早过期的排最前
        list.sort((a, b) -> Long.compare(a.getExpireAt(), b.getExpireAt()));
        return list;
    }

    // ============================================================
    // 领取核心
    // ============================================================

    /**
     * 尝试消耗 1 次并点亮对应槽位。
     *
     * 线程安全：在授予对象（grant）内部监视器上串行化 —— 保证 remaining 的原子判定与扣减。
     * 扣减后将点亮槽位与剩余次数落库。
     */
    public ConsumeResult tryConsume(String playerName, String type, long snapshotId, int slot) {
        // The grant is looked up only in memory; a row present in the database but not cached
        // yields NO_GRANT.
        ClaimGrant grant = grants.get(key(playerName, type));
        if (grant == null) return ConsumeResult.NO_GRANT;
        if (grant.isExpired()) return ConsumeResult.EXPIRED;

        // 获取点亮集（有则取、无则从库加载；缓存清空后库中已领的槽位仍算已领）
        Set<Integer> taken = loadTakenSlots(playerName, snapshotId);

        // 以 grant 的内部锁串行化 remaining 判定与扣减
        final int remainingAfter;
        synchronized (grant) {
            // Remaining is checked before the slot is added, so an exhausted grant never marks a
            // slot as taken.
            if (grant.getRemaining() <= 0) return ConsumeResult.EXHAUSTED;
            // Set.add returns false for a slot already present, which turns a repeated click on
            // the same slot into ALREADY_TAKEN without using a charge.
            if (!taken.add(slot)) return ConsumeResult.ALREADY_TAKEN;
            grant.setRemaining(grant.getRemaining() - 1);
            remainingAfter = grant.getRemaining();
        }

        // 异步落库，不阻塞领取线程
        final long takenAt = now();
        // A disabled plugin cannot schedule tasks, so both writes then run on the calling thread,
        // which is the path taken during shutdown.
        if (plugin.isEnabled()) {
            IScheduler.runAsync(plugin, () -> {
                // The slot is written before the count, and both are separate statements, so each
                // can fail on its own and is only reported. The count is the one cached when the
                // write runs, under the lock grant() writes with, so writes that run out of order
                // or after a renewal never leave an older count behind.
                persistTaken(playerName, snapshotId, slot, takenAt);
                synchronized (grants) {
                    ClaimGrant current = grants.get(key(playerName, type));
                    persistRemaining(playerName, type, current == null ? 0 : current.getRemaining());
                }
            });
        } else {
            // 插件已禁用时无法调度异步任务，同步落库
            persistTaken(playerName, snapshotId, slot, takenAt);
            persistRemaining(playerName, type, remainingAfter);
        }

        if (remainingAfter <= 0) {
            // Dropping the entry at zero pairs with persistRemaining deleting the row, so memory
            // and database both forget the used-up grant.
            grants.remove(key(playerName, type), grant);   // 用完自动清理（已续签的新授予保留），getUsableGrant 不再返回
        }
        return ConsumeResult.SUCCESS;
    }

    /**
     * INSERT OR IGNORE relies on the unique (player, snapshot, slot) key, so writing the same slot
     * twice leaves the first taken_at in place.
     */
    private void persistTaken(String playerName, long snapshotId, int slot, long takenAt) {
        String sql = "INSERT OR IGNORE INTO claim_taken (player_name, snapshot_id, slot, taken_at) VALUES (?, ?, ?, ?)";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerName);
            stmt.setLong(2, snapshotId);
            stmt.setInt(3, slot);
            stmt.setLong(4, takenAt);
            stmt.executeUpdate();
        } catch (SQLException e) {
            Map<String, String> ph = new HashMap<>(); ph.put("error", e.getMessage());
            plugin.sendError(plugin.getLanguageManager().getMessage("claim.taken-save-failed", ph));
        }
    }

    private void persistRemaining(String playerName, String type, int remaining) {
        // A positive count updates the row; zero or less deletes it, for example remainingAfter 0
        // after the last claim removes the grant row.
        if (remaining > 0) {
            String sql = "UPDATE claim_grants SET remaining = ? WHERE player_name = ? COLLATE NOCASE AND grant_type = ?";
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setInt(1, remaining);
                stmt.setString(2, playerName);
                stmt.setString(3, type);
                stmt.executeUpdate();
            } catch (SQLException e) {
                Map<String, String> ph = new HashMap<>(); ph.put("error", e.getMessage());
                plugin.sendError(plugin.getLanguageManager().getMessage("claim.grant-save-failed", ph));
            }
        } else {
            String sql = "DELETE FROM claim_grants WHERE player_name = ? COLLATE NOCASE AND grant_type = ?";
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, playerName);
                stmt.setString(2, type);
                stmt.executeUpdate();
            } catch (SQLException e) {
                Map<String, String> ph = new HashMap<>(); ph.put("error", e.getMessage());
                plugin.sendError(plugin.getLanguageManager().getMessage("claim.grant-save-failed", ph));
            }
        }
    }

    /**
     * 读取指定快照的已领槽位集。
     * 首查走 SQL、之后命中内存缓存。
     */
    public Set<Integer> loadTakenSlots(String playerName, long snapshotId) {
        // The cache key lowercases the name, so "Steve" and "steve" with snapshot 42 share the key
        // "steve|42".
        String cacheKey = takenKey(playerName, snapshotId);
        Set<Integer> cached = takenCache.get(cacheKey);
        // A cached set is returned as is, so the caller sees later slots lit by tryConsume through
        // the same object.
        if (cached != null) return cached;
        Set<Integer> result = new CopyOnWriteArraySet<>();
        String sql = "SELECT slot FROM claim_taken WHERE player_name = ? COLLATE NOCASE AND snapshot_id = ?";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerName);
            stmt.setLong(2, snapshotId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) result.add(rs.getInt("slot"));
            }
        } catch (SQLException e) {
            Map<String, String> ph = new HashMap<>(); ph.put("error", e.getMessage());
            plugin.sendError(plugin.getLanguageManager().getMessage("claim.taken-load-failed", ph));
            // Not cached, so the next call reads the table again.
            return result;
        }
        // A set cached meanwhile by another call wins, so slots it already holds are kept.
        Set<Integer> existing = takenCache.putIfAbsent(cacheKey, result);
        return existing != null ? existing : result;
    }

    /** 统计玩家在各快照中被领取的槽位数 */
    public Map<Long, Integer> countTakenBySnapshot(String playerName) {
        Map<Long, Integer> result = new HashMap<>();
        // Counts come straight from the table, not from takenCache, so slots whose asynchronous
        // write has not finished are not included yet.
        String sql = "SELECT snapshot_id, COUNT(*) AS cnt FROM claim_taken WHERE player_name = ? COLLATE NOCASE GROUP BY snapshot_id";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerName);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) result.put(rs.getLong("snapshot_id"), rs.getInt("cnt"));
            }
        } catch (SQLException e) {
            Map<String, String> ph = new HashMap<>(); ph.put("error", e.getMessage());
            plugin.sendError(plugin.getLanguageManager().getMessage("claim.taken-load-failed", ph));
        }
        // Snapshots with no taken slots have no key here; callers should treat a missing key as
        // zero.
        return result;
    }

    // ============================================================
    // 快照查询 + 解析
    // ============================================================

    /** 列出某类型的全部快照（玩家维度，时间倒序；data 为空） */
    public List<SnapshotEntry> listSnapshots(String playerName, String type) {
        List<SnapshotEntry> list = new ArrayList<>();
        // The id tie-break keeps the order stable when two snapshots share the same created_at
        // second.
        String sql = "SELECT id, player_name, created_at FROM inventory_snapshots WHERE player_name = ? COLLATE NOCASE AND snapshot_type = ? ORDER BY created_at DESC, id DESC";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerName);
            stmt.setString(2, type);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // The requested type is stored instead of a column value and data stays null,
                    // so this list cannot be passed to parseSnapshotItems to get items.
                    list.add(new SnapshotEntry(rs.getLong("id"), rs.getString("player_name"), type, rs.getLong("created_at"), null));
                }
            }
        } catch (SQLException e) {
            Map<String, String> ph = new HashMap<>(); ph.put("error", e.getMessage());
            plugin.sendError(plugin.getLanguageManager().getMessage("claim.snapshot-query-failed", ph));
        }
        return list;
    }

    /** 按 ID 取完整快照（含 data） */
    public SnapshotEntry getSnapshotById(long snapshotId) {
        String sql = "SELECT id, player_name, snapshot_type, created_at, snapshot_data FROM inventory_snapshots WHERE id = ?";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, snapshotId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return new SnapshotEntry(rs.getLong("id"), rs.getString("player_name"),
                            rs.getString("snapshot_type"), rs.getLong("created_at"), rs.getString("snapshot_data"));
                }
            }
        } catch (SQLException e) {
            Map<String, String> ph = new HashMap<>(); ph.put("error", e.getMessage());
            plugin.sendError(plugin.getLanguageManager().getMessage("claim.snapshot-query-failed", ph));
        }
        // Returns null both when no row has the id and when the query fails.
        return null;
    }

    /**
     * 解析快照为 (槽位 → 物品) 映射，自动处理 curios 的 ||| 批次拼接。
     * 空槽一律剔除。data 为空或解析失败返回空 Map。
     */
    public LinkedHashMap<Integer, ItemStack> parseSnapshotItems(SnapshotEntry entry) {
        LinkedHashMap<Integer, ItemStack> result = new LinkedHashMap<>();
        // Null entry, null data and empty data all yield an empty map, never null.
        if (entry == null || entry.getData() == null || entry.getData().isEmpty()) return result;
        try {
            String type = entry.getType();
            if ("curios".equals(type)) {
                // 54 槽为一批，||| 分隔
                String[] batches = entry.getData().contains("|||")
                        ? entry.getData().split("\\|\\|\\|")
                        : new String[]{entry.getData()};
                for (int batch = 0; batch < batches.length; batch++) {
                    String batchData = batches[batch];
                    // An empty batch is skipped but the batch index still advances, so items in
                    // later batches keep their slot offsets.
                    if (batchData == null || batchData.isEmpty()) continue;
                    Inventory temp = Bukkit.createInventory(null, 54);
                    ISerializer.deserializerInventory(temp, batchData);
                    for (int i = 0; i < 54; i++) {
                        ItemStack item = temp.getItem(i);
                        // Slots are numbered across batches: slot 5 of the second batch (batch 1)
                        // is stored as 1 * 54 + 5 = 59.
                        if (!IItem.isEmpty(item)) result.put(batch * 54 + i, item);
                    }
                }
            } else {
                // Any type other than "inventory" and "curios" is read into 27 slots.
                int size = "inventory".equals(type) ? 45 : 27;
                Inventory temp = Bukkit.createInventory(null, size);
                ISerializer.deserializerInventory(temp, entry.getData());
                for (int i = 0; i < size; i++) {
                    ItemStack item = temp.getItem(i);
                    // Only non-empty slots are kept, so keys can skip numbers, and iteration
                    // follows slot order because of the LinkedHashMap.
                    if (!IItem.isEmpty(item)) result.put(i, item);
                }
            }
        } catch (Exception e) {
            // Some exceptions carry no message, so "Unknown" is used to keep the placeholder
            // filled.
            Map<String, String> ph = new HashMap<>(); ph.put("error", e.getMessage() != null ? e.getMessage() : "Unknown");
            plugin.sendError(plugin.getLanguageManager().getMessage("claim.snapshot-parse-failed", ph));
            // A fresh map is returned instead of the partly filled one, so a failed parse never
            // yields half a snapshot.
            return new LinkedHashMap<>();
        }
        return result;
    }

    // ============================================================
    // 日志
    // ============================================================

    /** 写一条领取日志，返回生成的记录 ID；失败返回 -1 */
    public long insertLog(ClaimLog log) {
        String sql = "INSERT INTO claim_logs (player_name, grant_type, snapshot_id, snapshot_time, item_summary, item_count, remaining_after, claimed_at, reported) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0)";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, log.getPlayerName());
            stmt.setString(2, log.getGrantType());
            stmt.setLong(3, log.getSnapshotId());
            stmt.setLong(4, log.getSnapshotTime());
            stmt.setString(5, log.getItemSummary());
            stmt.setInt(6, log.getItemCount());
            stmt.setInt(7, log.getRemainingAfter());
            stmt.setLong(8, log.getClaimedAt());
            stmt.executeUpdate();
            try (ResultSet keys = stmt.getGeneratedKeys()) {
                if (keys.next()) return keys.getLong(1);
            }
        } catch (SQLException e) {
            Map<String, String> ph = new HashMap<>(); ph.put("error", e.getMessage());
            plugin.sendError(plugin.getLanguageManager().getMessage("claim.log-save-failed", ph));
        }
        // -1 covers both a failed insert and a missing generated key; markReported skips negative
        // ids, so it can be passed along.
        return -1;
    }

    /** 取最多 200 条未上报日志（按领取时间升序），调用方负责 markReported */
    public List<ClaimLog> getUnreportedLogs() {
        List<ClaimLog> list = new ArrayList<>();
        // Oldest first with a cap of 200, so a large backlog is drained across several calls as
        // each batch is marked reported.
        String sql = "SELECT * FROM claim_logs WHERE reported = 0 ORDER BY claimed_at ASC LIMIT 200";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) list.add(readLog(rs));
        } catch (SQLException e) {
            Map<String, String> ph = new HashMap<>(); ph.put("error", e.getMessage());
            plugin.sendError(plugin.getLanguageManager().getMessage("claim.log-query-failed", ph));
        }
        return list;
    }

    /** 批量标记已上报 */
    public void markReported(List<Long> ids) {
        // Null or empty input returns before a connection is opened.
        if (ids == null || ids.isEmpty()) return;
        String sql = "UPDATE claim_logs SET reported = 1 WHERE id = ?";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (Long id : ids) {
                // Null and negative ids such as the -1 from a failed insertLog are skipped rather
                // than sent to the database.
                if (id == null || id < 0) continue;
                stmt.setLong(1, id);
                stmt.addBatch();
            }
            // All ids are sent as one batch over one statement; an error is reported and none of
            // the rows are assumed updated.
            stmt.executeBatch();
        } catch (SQLException e) {
            Map<String, String> ph = new HashMap<>(); ph.put("error", e.getMessage());
            plugin.sendError(plugin.getLanguageManager().getMessage("claim.log-save-failed", ph));
        }
    }

    /** 按玩家（为 null 则全部）分页查日志，降序 */
    public List<ClaimLog> getLogs(String playerName, int page, int pageSize) {
        List<ClaimLog> list = new ArrayList<>();
        String sql = playerName == null
                ? "SELECT * FROM claim_logs ORDER BY claimed_at DESC LIMIT ? OFFSET ?"
                : "SELECT * FROM claim_logs WHERE player_name = ? COLLATE NOCASE ORDER BY claimed_at DESC LIMIT ? OFFSET ?";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            int idx = 1;
            if (playerName != null) stmt.setString(idx++, playerName);
            stmt.setInt(idx++, pageSize);
            // Pages start at 1: page 3 with pageSize 10 gives offset 20, and page 0 or below is
            // clamped to offset 0.
            stmt.setInt(idx, Math.max(0, (page - 1) * pageSize));
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) list.add(readLog(rs));
            }
        } catch (SQLException e) {
            Map<String, String> ph = new HashMap<>(); ph.put("error", e.getMessage());
            plugin.sendError(plugin.getLanguageManager().getMessage("claim.log-query-failed", ph));
        }
        return list;
    }

    /** 日志总数（供分页） */
    public int countLogs(String playerName) {
        String sql = playerName == null
                ? "SELECT COUNT(*) FROM claim_logs"
                : "SELECT COUNT(*) FROM claim_logs WHERE player_name = ? COLLATE NOCASE";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            if (playerName != null) stmt.setString(1, playerName);
            try (ResultSet rs = stmt.executeQuery()) {
                // Both an empty result and a failed query yield 0.
                if (rs.next()) return rs.getInt(1);
            }
        } catch (SQLException e) {
            Map<String, String> ph = new HashMap<>(); ph.put("error", e.getMessage());
            plugin.sendError(plugin.getLanguageManager().getMessage("claim.log-query-failed", ph));
        }
        return 0;
    }

    /**
     * The reported column is not read, so a ClaimLog built here does not carry that flag.
     */
    private ClaimLog readLog(ResultSet rs) throws SQLException {
        return new ClaimLog(
                rs.getLong("id"), rs.getString("player_name"), rs.getString("grant_type"),
                rs.getLong("snapshot_id"), rs.getLong("snapshot_time"),
                rs.getString("item_summary"), rs.getInt("item_count"),
                rs.getInt("remaining_after"), rs.getLong("claimed_at")
        );
    }

    // ============================================================
    // 维护
    // ============================================================

    /**
     * 定期清理：
     * - 删除过期或用尽的授予（DB + 缓存）
     * - 删除已上报且超过保留天数的旧日志，未上报日志不删除
     * - 删除 claim_taken 中引用不存在的 snapshot_id 的记录
     */
    public void cleanup() {
        long current = now();
        int keepDays = plugin.getConfigManager().getClaimLogKeepDays();
        // Days are turned into seconds to match claimed_at; keepDays 30 gives a cutoff 2,592,000
        // seconds before now.
        long logCutoff = current - keepDays * 3600L * 24L;

        // The three deletes share one connection; an error in one skips the deletes after it, but
        // the cache steps below still run.
        try (Connection conn = databaseManager.getConnection()) {
            // 授予清理（过期 or 用尽）
            try (PreparedStatement stmt = conn.prepareStatement(
                    "DELETE FROM claim_grants WHERE expire_at <= ? OR remaining <= 0")) {
                stmt.setLong(1, current);
                stmt.executeUpdate();
            }
            // 已上报日志清理
            try (PreparedStatement stmt = conn.prepareStatement(
                    "DELETE FROM claim_logs WHERE reported = 1 AND claimed_at < ?")) {
                stmt.setLong(1, logCutoff);
                stmt.executeUpdate();
            }
            // 孤儿 taken 清理
            try (Statement stmt = conn.createStatement()) {
                // Taken rows whose snapshot no longer exists are removed, but takenCache may still
                // hold those slots until it is cleared.
                stmt.executeUpdate("DELETE FROM claim_taken WHERE snapshot_id NOT IN (SELECT id FROM inventory_snapshots)");
            }
        } catch (SQLException e) {
            Map<String, String> ph = new HashMap<>(); ph.put("error", e.getMessage());
            plugin.sendError(plugin.getLanguageManager().getMessage("claim.cleanup-failed", ph));
        }

        // 缓存同步清理不可用项
        grants.entrySet().removeIf(e -> !e.getValue().isUsable());

        // takenCache 超过 512 项时整体清空，之后按需从库重新加载
        if (takenCache.size() > 512) takenCache.clear();
    }

    // ============================================================
    // 工具
    // ============================================================

    private String key(String playerName, String type) {
        // The type is kept as given, so keys only match when callers pass the same case for the
        // type.
        return playerName.toLowerCase(Locale.ROOT) + "|" + type;
    }

    private String takenKey(String playerName, long snapshotId) {
        return playerName.toLowerCase(Locale.ROOT) + "|" + snapshotId;
    }

    private long now() {
        // Whole seconds since the epoch, the unit used by every time column in these tables.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Returns a new unmodifiable list on each call; revoke and getUsableGrants use it to list the
     * keys a player can have.
     */
    public static List<String> allTypes() {
        return Collections.unmodifiableList(Arrays.asList(
                "inventory", "enderchest", "curios"));
    }
}
