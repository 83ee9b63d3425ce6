/*
 * Handles the /seekclaim command, sending the first argument to player subcommands (list, open,
 * info) or admin subcommands (grant, revoke, query, log). The player subcommands show a player's
 * usable claim grants and snapshots and open them; the admin ones create, delete and inspect
 * grants and claim logs. Snapshot listing, granting, revoking and log reads go to ClaimManager
 * inside IScheduler.runAsync. Their replies come back on the player's entity thread or the global
 * thread through runSync or runAtEntity. Every type argument is normalized by parseType before
 * ClaimManager sees it, and shortType turns it back into the alias used in clickable commands.
 */
package com.caldato.seekinventory.command;

import com.caldato.seekinventory.SeekInventory;
import com.caldato.seekinventory.claim.ClaimGrant;
import com.caldato.seekinventory.claim.ClaimLog;
import com.caldato.seekinventory.claim.ClaimManager;
import com.caldato.seekinventory.curios.CuriosSupport;
import com.caldato.seekinventory.gui.ClaimMenuInterface;
import com.caldato.seekinventory.util.Tasks;
import com.caldato.seekinventory.util.VersionCompat;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pers.tany.yukinoaapi.interfacepart.jsonText.IBungee;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

/**
 * 补领系统命令：/seekclaim ...
 */
public class ClaimCommands implements CommandExecutor {

    private final SeekInventory plugin;
    /**
     * One formatter shared by every timestamp shown here; it is immutable, so callbacks on several
     * threads can use it at once. Stored times are in seconds and are read as such.
     */
    private final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    /**
     * The claim permission gates list, open and info; the grant permission gates grant, revoke and
     * query; the log permission gates only log.
     */
    public static final String PERMISSION_CLAIM = "si.claim";
    public static final String PERMISSION_GRANT = "si.claim.grant";
    public static final String PERMISSION_LOG = "si.claim.log";

    /** 单次授予份数上限 */
    private static final int MAX_GRANT_COUNT = 1000;

    /** 单次授予有效期上限：1 年 */
    private static final int MAX_GRANT_HOURS = 24 * 365;

    public ClaimCommands(SeekInventory plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never prints the plugin.yml usage line. A missing or unknown
     * subcommand falls back to the help page.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Subcommands match case-insensitively because of the toLowerCase, so "LIST" and "list"
        // behave the same.
        switch (args[0].toLowerCase()) {
            case "list" -> handleList(sender, args);
            case "open" -> handleOpen(sender, args);
            case "info" -> handleMyGrants(sender);
            case "grant" -> handleGrant(sender, args);
            case "revoke" -> handleRevoke(sender, args);
            case "query" -> handleQuery(sender, args);
            case "log" -> handleLog(sender, args);
            default -> sendHelp(sender);
        }
        return true;
    }

    /** 查看自己的补领授权 */
    private void handleMyGrants(CommandSender sender) {
        // Players only, because the grants are looked up by the sender's own name and the reply
        // includes a menu button.
        if (!(sender instanceof Player player)) {
            send(sender, "claim.player-only");
            return;
        }
        if (!sender.hasPermission(PERMISSION_CLAIM)) {
            send(sender, "claim.no-permission");
            return;
        }
        // 仅展示可用（有余额且未过期）的授权
        List<ClaimGrant> grants = plugin.getClaimManager().getUsableGrants(player.getName());
        if (grants.isEmpty()) {
            send(sender, "claim.my-grants-empty");
            return;
        }
        send(sender, "claim.my-grants-header");
        for (ClaimGrant grant : grants) {
            Map<String, String> ph = new HashMap<>();
            ph.put("type", plugin.getClaimReporter().getTypeDisplay(grant.getGrantType()));
            ph.put("remaining", String.valueOf(grant.getRemaining()));
            ph.put("total", String.valueOf(grant.getTotal()));
            // expireAt is in seconds; for example 1700000000 is the instant 1700000000 s after
            // the epoch.
            ph.put("expire", dateFormat.format(Instant.ofEpochSecond(grant.getExpireAt())));
            ph.put("left", formatDuration(grant.getRemainingSeconds()));
            // Uses the short alias so that the suggested command parses again through parseType.
            ph.put("command", "/seekclaim list " + shortType(grant.getGrantType()));
            sender.sendMessage(IString.color(
                    plugin.getLanguageManager().getMessage("claim.my-grants-item", ph)));
        }
        send(sender, "claim.my-grants-tip");
        // The open button points at the first usable grant's type, so its order depends on what
        // getUsableGrants returns.
        ClaimMenuInterface.sendOpenButton(plugin, player, grants.get(0).getGrantType());
    }

    // ==================== 玩家：查看快照列表（带页码翻页） ====================

    private void handleList(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            send(sender, "claim.player-only");
            return;
        }
        if (!sender.hasPermission(PERMISSION_CLAIM)) {
            send(sender, "claim.no-permission");
            return;
        }
        if (args.length < 2) {
            send(sender, "claim.list-usage");
            return;
        }
        // Type and grant checks run before any async work, so an invalid request never reaches
        // listSnapshots.
        String type = parseType(args[1]);
        if (type == null) {
            send(sender, "claim.invalid-type");
            return;
        }
        if (plugin.getClaimManager().getUsableGrant(player.getName(), type) == null) {
            // sendGrantMissing tells apart no grant, an expired grant and a used-up grant.
            sendGrantMissing(player, type);
            return;
        }
        // A missing page means 1, while "0", "-3" or "abc" give -1 and are rejected here. The
        // upper bound is checked later in renderSnapshotList, once the snapshot count is known.
        int page = parsePositiveInt(args, 2, 1);
        if (page < 1) {
            send(sender, "claim.invalid-page");
            return;
        }

        // Snapshots load off the main thread, and rendering returns to the player's entity thread.
        // The online check covers a player who quit while the query ran.
        IScheduler.runAsync(plugin, () -> {
            List<ClaimManager.SnapshotEntry> snapshots =
                    plugin.getClaimManager().listSnapshots(player.getName(), type);
            IScheduler.runAtEntity(plugin, player, () -> {
                if (!player.isOnline()) {
                    return;
                }
                renderSnapshotList(player, type, snapshots, page);
            });
        });
    }

    private void renderSnapshotList(Player player, String type,
                                    List<ClaimManager.SnapshotEntry> snapshots, int page) {
        if (snapshots.isEmpty()) {
            send(player, "claim.list-empty");
            return;
        }
        int pageSize = plugin.getConfigManager().getPageSize();
        // Example: 23 snapshots with a page size of 10 gives ceil(2.3) = 3 pages. The empty case
        // has already returned above.
        int totalPages = Math.max(1, (int) Math.ceil((double) snapshots.size() / pageSize));
        if (page > totalPages) {
            send(player, "claim.invalid-page-number");
            return;
        }

        // The grant is read again at render time because it may have expired or been used up since
        // the check in handleList; in that case remaining shows "0".
        ClaimGrant grant = plugin.getClaimManager().getUsableGrant(player.getName(), type);
        Map<String, String> header = new HashMap<>();
        header.put("type", plugin.getClaimReporter().getTypeDisplay(type));
        header.put("page", String.valueOf(page));
        header.put("total", String.valueOf(totalPages));
        header.put("remaining", grant == null ? "0" : String.valueOf(grant.getRemaining()));
        player.sendMessage(IString.color(
                plugin.getLanguageManager().getMessage("claim.list-header", header)));

        // Example: page 3 of 23 snapshots at size 10 gives start 20 and end 23, so three entries
        // are shown.
        int start = (page - 1) * pageSize;
        int end = Math.min(start + pageSize, snapshots.size());
        String hover = plugin.getLanguageManager().getMessage("claim.list-hover");

        for (int i = start; i < end; i++) {
            ClaimManager.SnapshotEntry entry = snapshots.get(i);
            Map<String, String> ph = new HashMap<>();
            // 序号倒序展示：列表第一项为 #总数
            ph.put("number", String.valueOf(snapshots.size() - i));
            ph.put("time", dateFormat.format(Instant.ofEpochSecond(entry.getCreatedAt())));
            String message = plugin.getLanguageManager().getMessage("claim.list-item", ph);
            // The clickable command carries the snapshot id, so clicking it lands in the
            // three-argument branch of handleOpen.
            String command = "/seekclaim open " + shortType(type) + " " + entry.getId();
            IBungee.sendPartShowCommandMessage(
                    player, message, hover,
                    "§7§l「" + hover + "」", "§a" + hover,
                    command, true
            );
        }

        if (totalPages > 1) {
            Map<String, String> ph = new HashMap<>();
            ph.put("type", shortType(type));
            // Prev and next are clamped: on page 1 prev stays 1, and on the last page next stays
            // totalPages.
            ph.put("prev", String.valueOf(Math.max(1, page - 1)));
            ph.put("next", String.valueOf(Math.min(totalPages, page + 1)));
            player.sendMessage(IString.color(
                    plugin.getLanguageManager().getMessage("claim.list-page-tip", ph)));
        }
    }

    // ==================== 玩家：打开领取界面 ====================

    private void handleOpen(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            send(sender, "claim.player-only");
            return;
        }
        if (!sender.hasPermission(PERMISSION_CLAIM)) {
            send(sender, "claim.no-permission");
            return;
        }

        // /seekclaim open [type] —— 打开领取界面（可指定类型）
        if (args.length < 3) {
            // A null type opens the menu without a type filter. Only the two-argument form is
            // checked for a usable grant of that type.
            String type = null;
            if (args.length == 2) {
                type = parseType(args[1]);
                if (type == null) {
                    send(sender, "claim.invalid-type");
                    return;
                }
                if (plugin.getClaimManager().getUsableGrant(player.getName(), type) == null) {
                    sendGrantMissing(player, type);
                    return;
                }
            }
            ClaimMenuInterface.open(plugin, player, type, 0);
            return;
        }

        // /seekclaim open <type> <snapshotId> —— 直接打开指定快照
        String type = parseType(args[1]);
        if (type == null) {
            send(sender, "claim.invalid-type");
            return;
        }
        if (plugin.getClaimManager().getUsableGrant(player.getName(), type) == null) {
            sendGrantMissing(player, type);
            return;
        }
        long snapshotId;
        try {
            snapshotId = Long.parseLong(args[2]);
            // Zero and negative ids go through the same catch as non-numeric input and get the
            // same message.
            if (snapshotId <= 0) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            send(sender, "claim.invalid-snapshot-id");
            return;
        }
        ClaimMenuInterface.openSnapshot(plugin, player, type, snapshotId, false, 0);
    }

    // ==================== 管理员：授予补领 ====================

    /**
     * /seekclaim grant <player> <type|all> <count> [hours]
     * 玩家名会规范化为服务器记录的真实玩家名（对离线玩家也生效），
     * 仅在实时通知目标时才检查其是否在线。
     */
    private void handleGrant(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERMISSION_GRANT)) {
            send(sender, "claim.no-permission");
            return;
        }
        if (args.length < 4) {
            send(sender, "claim.grant-usage");
            return;
        }

        String rawName = args[1];
        // The name is checked before any Bukkit lookup, and the same check guards revoke, query
        // and log.
        if (!isValidPlayerName(rawName)) {
            send(sender, "claim.invalid-player-name");
            return;
        }

        // "all" is matched case-insensitively and expands to every type from
        // ClaimManager.allTypes. Curios is skipped silently there, but naming curios explicitly
        // reports that it is unavailable.
        boolean grantAll = "all".equalsIgnoreCase(args[2]);
        List<String> types = new ArrayList<>();
        if (grantAll) {
            // Curios 未安装时跳过该类型
            for (String t : ClaimManager.allTypes()) {
                if ("curios".equals(t) && !CuriosSupport.isAvailable()) {
                    continue;
                }
                types.add(t);
            }
        } else {
            String type = parseType(args[2]);
            if (type == null) {
                send(sender, "claim.invalid-type");
                return;
            }
            if ("curios".equals(type) && !CuriosSupport.isAvailable()) {
                send(sender, "command.curios-not-available");
                return;
            }
            types.add(type);
        }

        int count;
        try {
            count = Integer.parseInt(args[3]);
            // Out-of-range counts reuse the parse-failure path. For example, 0 or 1001 both get
            // the invalid-count message with max 1000.
            if (count < 1 || count > MAX_GRANT_COUNT) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Map<String, String> ph = new HashMap<>();
            ph.put("max", String.valueOf(MAX_GRANT_COUNT));
            sender.sendMessage(IString.color(
                    plugin.getLanguageManager().getMessage("claim.invalid-count", ph)));
            return;
        }
        // The configured default hours are not range-checked. Only an explicit fifth argument must
        // lie in 1..8760.
        int hours = plugin.getConfigManager().getClaimDefaultHours();
        if (args.length > 4) {
            try {
                hours = Integer.parseInt(args[4]);
                if (hours < 1 || hours > MAX_GRANT_HOURS) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                Map<String, String> ph = new HashMap<>();
                ph.put("max", String.valueOf(MAX_GRANT_HOURS));
                sender.sendMessage(IString.color(
                        plugin.getLanguageManager().getMessage("claim.invalid-hours", ph)));
                return;
            }
        }
        // The granter name and a final copy of the hours are captured on the command thread so the
        // async lambda can use them.
        String granter = sender.getName();
        final int finalHours = hours;

        IScheduler.runAsync(plugin, () -> {
            // 规范化为服务器眼中的真实玩家名
            String canonical = rawName;
            // The name is resolved to the server's recorded spelling: first an exact online match,
            // then the offline record. When neither gives a name, the name stays as typed.
            Player online = Bukkit.getPlayerExact(rawName);
            if (online != null) {
                canonical = online.getName();
            } else {
                OfflinePlayer offline = Bukkit.getOfflinePlayer(rawName);
                if (offline != null && offline.getName() != null) {
                    canonical = offline.getName();
                }
            }
            final String finalName = canonical;

            List<ClaimGrant> granted = new ArrayList<>();
            List<String> noSnapshot = new ArrayList<>();
            boolean failed = false;
            for (String type : types) {
                // Types with no snapshot for this player get no grant and are reported instead. A
                // null grant marks a failure, but the loop goes on so the other types are still
                // granted.
                if (plugin.getClaimManager().listSnapshots(canonical, type).isEmpty()) {
                    noSnapshot.add(type);
                    continue;
                }
                ClaimGrant grant = plugin.getClaimManager()
                        .grant(canonical, type, count, finalHours, granter);
                if (grant == null) {
                    failed = true;
                    continue;
                }
                granted.add(grant);
            }
            final boolean anyFailed = failed;

            // Reporting goes back through runSync because it sends messages to the sender and may
            // notify the target.
            runSync(sender, () -> reportGrant(sender, finalName, granted,
                    noSnapshot, anyFailed, count, finalHours, grantAll));
        });
    }

    /** 在调用者线程（区域线程兼容）上播报授权结果，并实时通知在线目标 */
    private void reportGrant(CommandSender sender, String playerName,
                             List<ClaimGrant> granted, List<String> noSnapshot,
                             boolean failed, int count, int hours, boolean grantAll) {
        // One failure message is sent, however many types failed.
        if (failed) {
            send(sender, "claim.grant-failed");
        }
        for (String type : noSnapshot) {
            Map<String, String> ph = new HashMap<>();
            ph.put("player", playerName);
            ph.put("type", plugin.getClaimReporter().getTypeDisplay(type));
            sender.sendMessage(IString.color(plugin.getLanguageManager()
                    .getMessage(grantAll ? "claim.grant-all-skip" : "claim.no-snapshot-for-type", ph)));
        }
        // When nothing was granted, the method returns here, so the offline-target notice below is
        // not sent either.
        if (granted.isEmpty()) {
            return;
        }
        for (ClaimGrant grant : granted) {
            Map<String, String> ph = new HashMap<>();
            ph.put("player", playerName);
            ph.put("type", plugin.getClaimReporter().getTypeDisplay(grant.getGrantType()));
            // count is the requested amount, while remaining is read from the returned grant, and
            // the two are reported separately.
            ph.put("count", String.valueOf(count));
            ph.put("remaining", String.valueOf(grant.getRemaining()));
            ph.put("hours", String.valueOf(hours));
            ph.put("expire", dateFormat.format(Instant.ofEpochSecond(grant.getExpireAt())));
            sender.sendMessage(IString.color(
                    plugin.getLanguageManager().getMessage("claim.grant-success", ph)));
        }

        // 在线目标：多行通知 + 查看按钮 + 标题提示 + 可选自动打开领取界面
        Player target = Bukkit.getPlayerExact(playerName);
        if (target == null) {
            send(sender, "claim.grant-target-offline");
            return;
        }
        // Messages, button, title and optional auto-open all run inside this callback, in the
        // target's context.
        Tasks.atEntityNow(plugin, target, () -> {
            for (ClaimGrant grant : granted) {
                Map<String, String> nph = new HashMap<>();
                nph.put("type", plugin.getClaimReporter().getTypeDisplay(grant.getGrantType()));
                nph.put("count", String.valueOf(count));
                nph.put("remaining", String.valueOf(grant.getRemaining()));
                nph.put("expire", dateFormat.format(Instant.ofEpochSecond(grant.getExpireAt())));
                target.sendMessage(IString.color(
                        plugin.getLanguageManager().getMessage("claim.grant-notify-line", nph)));
            }
            for (String line : plugin.getLanguageManager().getMessageList("claim.grant-notify-guide")) {
                target.sendMessage(IString.color(line));
            }
            // The first granted type drives both the open button and the auto-opened menu.
            String firstType = granted.get(0).getGrantType();
            ClaimMenuInterface.sendOpenButton(plugin, target, firstType);
            // 标题提示
            VersionCompat.sendTitle(target,
                    IString.color(plugin.getLanguageManager().getMessage("claim.grant-title")),
                    IString.color(plugin.getLanguageManager().getMessage("claim.grant-subtitle")),
                    10, 60, 20);
            // 按配置自动打开空闲玩家的领取界面
            if (plugin.getConfigManager().isClaimAutoOpenOnGrant()
                    && ClaimMenuInterface.isIdle(target)) {
                ClaimMenuInterface.open(plugin, target, firstType, 0);
            }
        });
    }

    // ==================== 管理员：撤销 / 查询 / 日志 ====================

    /** /seekclaim revoke <player> [type] */
    private void handleRevoke(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERMISSION_GRANT)) {
            send(sender, "claim.no-permission");
            return;
        }
        if (args.length < 2) {
            send(sender, "claim.revoke-usage");
            return;
        }
        String rawName = args[1];
        if (!isValidPlayerName(rawName)) {
            send(sender, "claim.invalid-player-name");
            return;
        }
        // Without a third argument, the type stays null and is passed to revoke that way.
        String type = null;
        if (args.length > 2) {
            type = parseType(args[2]);
            if (type == null) {
                send(sender, "claim.invalid-type");
                return;
            }
        }
        final String finalType = type;
        IScheduler.runAsync(plugin, () -> {
            // Unlike grant, revoke uses the name exactly as typed, without resolving it first.
            int deleted = plugin.getClaimManager().revoke(rawName, finalType);
            runSync(sender, () -> {
                Map<String, String> ph = new HashMap<>();
                ph.put("player", rawName);
                ph.put("count", String.valueOf(deleted));
                // The reply key depends only on whether revoke reported more than zero deleted
                // rows.
                String key = deleted > 0 ? "claim.revoke-success" : "claim.revoke-none";
                sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage(key, ph)));
            });
        });
    }

    /** /seekclaim query [player] */
    private void handleQuery(CommandSender sender, String[] args) {
        // Query runs on the command thread without the async hop used by the other admin reads.
        if (!sender.hasPermission(PERMISSION_GRANT)) {
            send(sender, "claim.no-permission");
            return;
        }
        // 仅列出可用（有余额且未过期）的授权
        List<ClaimGrant> grants;
        // With a name, only that player's usable grants are listed; without one, every player's
        // usable grants are.
        if (args.length > 1) {
            if (!isValidPlayerName(args[1])) {
                send(sender, "claim.invalid-player-name");
                return;
            }
            grants = plugin.getClaimManager().getUsableGrants(args[1]);
        } else {
            grants = plugin.getClaimManager().getAllUsableGrants();
        }
        if (grants.isEmpty()) {
            send(sender, "claim.query-empty");
            return;
        }
        Map<String, String> header = new HashMap<>();
        header.put("count", String.valueOf(grants.size()));
        sender.sendMessage(IString.color(
                plugin.getLanguageManager().getMessage("claim.query-header", header)));
        for (ClaimGrant grant : grants) {
            Map<String, String> ph = new HashMap<>();
            ph.put("player", grant.getPlayerName());
            ph.put("type", plugin.getClaimReporter().getTypeDisplay(grant.getGrantType()));
            ph.put("remaining", String.valueOf(grant.getRemaining()));
            ph.put("total", String.valueOf(grant.getTotal()));
            ph.put("granter", grant.getGranter());
            ph.put("expire", dateFormat.format(Instant.ofEpochSecond(grant.getExpireAt())));
            ph.put("left", formatDuration(grant.getRemainingSeconds()));
            sender.sendMessage(IString.color(
                    plugin.getLanguageManager().getMessage("claim.query-item", ph)));
        }
    }

    /** /seekclaim log [player] [page] */
    private void handleLog(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERMISSION_LOG)) {
            send(sender, "claim.no-permission");
            return;
        }
        String playerName = null;
        int argOffset = 1;
        // An all-digit second argument is read as a page. So "/seekclaim log 2" shows page 2 for
        // all players, "/seekclaim log Steve 2" shows page 2 for Steve, and a name made only of
        // digits is always read as a page.
        if (args.length > 1 && !isNumeric(args[1])) {
            if (!isValidPlayerName(args[1])) {
                send(sender, "claim.invalid-player-name");
                return;
            }
            playerName = args[1];
            argOffset = 2;
        }
        int page = parsePositiveInt(args, argOffset, 1);
        if (page < 1) {
            send(sender, "claim.invalid-page");
            return;
        }
        final String finalPlayerName = playerName;
        // The page size is read once on the command thread and used both for the query and for the
        // page count.
        int pageSize = plugin.getConfigManager().getPageSize();

        IScheduler.runAsync(plugin, () -> {
            // Count and page are fetched in the same async task. A page past the end comes back
            // empty and gets the log-empty message, not a range error.
            int total = plugin.getClaimManager().countLogs(finalPlayerName);
            List<ClaimLog> logs = plugin.getClaimManager().getLogs(finalPlayerName, page, pageSize);
            runSync(sender, () -> {
                if (logs.isEmpty()) {
                    send(sender, "claim.log-empty");
                    return;
                }
                // Example: 25 matching logs at size 10 gives 3 pages.
                int totalPages = Math.max(1, (int) Math.ceil((double) total / pageSize));
                Map<String, String> header = new HashMap<>();
                // A null player filter is shown using the language entry for all players.
                header.put("player", finalPlayerName == null
                        ? plugin.getLanguageManager().getMessage("claim.log-all-players")
                        : finalPlayerName);
                header.put("page", String.valueOf(page));
                header.put("total", String.valueOf(totalPages));
                sender.sendMessage(IString.color(
                        plugin.getLanguageManager().getMessage("claim.log-header", header)));
                for (ClaimLog log : logs) {
                    Map<String, String> ph = new HashMap<>();
                    ph.put("player", log.getPlayerName());
                    ph.put("type", plugin.getClaimReporter().getTypeDisplay(log.getGrantType()));
                    ph.put("time", dateFormat.format(Instant.ofEpochSecond(log.getClaimedAt())));
                    ph.put("snapshot", dateFormat.format(Instant.ofEpochSecond(log.getSnapshotTime())));
                    ph.put("count", String.valueOf(log.getItemCount()));
                    ph.put("items", log.getItemSummary());
                    ph.put("remaining", String.valueOf(log.getRemainingAfter()));
                    sender.sendMessage(IString.color(
                            plugin.getLanguageManager().getMessage("claim.log-item", ph)));
                }
            });
        });
    }

    // ==================== 工具函数 ====================

    private void sendHelp(CommandSender sender) {
        for (String line : plugin.getLanguageManager().getMessageList("claim.help")) {
            sender.sendMessage(IString.color(line));
        }
        // 玩家直输 /seekclaim 拿到的帮助页，若自己有可用授权就附上打开按钮
        if (sender instanceof Player player
                && !plugin.getClaimManager().getUsableGrants(sender.getName()).isEmpty()) {
            ClaimMenuInterface.sendOpenButton(plugin, player, null);
        }
        // Either admin permission is enough to see the admin help lines.
        if (sender.hasPermission(PERMISSION_GRANT) || sender.hasPermission(PERMISSION_LOG)) {
            for (String line : plugin.getLanguageManager().getMessageList("claim.help-admin")) {
                sender.sendMessage(IString.color(line));
            }
        }
    }

    /** 玩家指定类型查快照时没有可用授权的提示（区分无授权/已过期/已用完） */
    private void sendGrantMissing(Player player, String type) {
        // getGrant is called without the usable filter, so a grant that exists but is not usable
        // is classified here: expired if isExpired says so, otherwise used up.
        ClaimGrant grant = plugin.getClaimManager().getGrant(player.getName(), type);
        if (grant == null) {
            send(player, "claim.no-grant");
        } else if (grant.isExpired()) {
            send(player, "claim.grant-expired");
        } else {
            send(player, "claim.grant-exhausted");
        }
    }

    /** 把别名解析为规范类型；无法识别时返回 null */
    private String parseType(String input) {
        // Aliases are case-insensitive: "INV", "Ender" and "curio" map to inventory, enderchest
        // and curios. Anything else gives null, which callers report as an invalid type.
        if (input == null) {
            return null;
        }
        String lower = input.toLowerCase();
        if ("inv".equals(lower) || "inventory".equals(lower)) {
            return "inventory";
        }
        if ("end".equals(lower) || "enderchest".equals(lower) || "ender".equals(lower)) {
            return "enderchest";
        }
        if ("curios".equals(lower) || "curio".equals(lower)) {
            return "curios";
        }
        return null;
    }

    /** 规范类型 → 短名（用于按钮指令） */
    private String shortType(String type) {
        // This is the inverse of parseType for the three canonical types; any other value,
        // including null, maps to "curios".
        if ("inventory".equals(type)) {
            return "inv";
        }
        if ("enderchest".equals(type)) {
            return "end";
        }
        return "curios";
    }

    private boolean isValidPlayerName(String name) {
        // Accepts 1 to 16 characters and rejects whitespace, quotes, semicolons and percent signs.
        // Other characters pass, so "Steve_01" is accepted and "a b" is not.
        if (name == null || name.isEmpty() || name.length() > 16) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isWhitespace(c) || c == '\'' || c == '"' || c == ';' || c == '%') {
                return false;
            }
        }
        return true;
    }

    /**
     * Only log calls this. Character.isDigit also accepts non-ASCII digits, which Integer.parseInt
     * parses too. A digit string too long for an int passes here, but parsePositiveInt then
     * returns -1 and the page is rejected.
     */
    private boolean isNumeric(String input) {
        if (input == null || input.isEmpty()) {
            return false;
        }
        for (int i = 0; i < input.length(); i++) {
            if (!Character.isDigit(input.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** 解析 args[index] 为正整数；缺省返回 defaultValue；非法返回 -1 */
    private int parsePositiveInt(String[] args, int index, int defaultValue) {
        if (args.length <= index) {
            return defaultValue;
        }
        try {
            int value = Integer.parseInt(args[index]);
            // Callers rely on -1 being below 1, so one "page < 1" test catches both bad input and
            // non-positive values.
            return value >= 1 ? value : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Leftover seconds are dropped: 5400 gives 1 hour 30 minutes, and 59 gives 0 hours 0 minutes.
     */
    private String formatDuration(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        Map<String, String> ph = new HashMap<>();
        ph.put("hours", String.valueOf(hours));
        ph.put("minutes", String.valueOf(minutes));
        return plugin.getLanguageManager().getMessage("claim.duration-format", ph);
    }

    /**
     * A shortcut for messages that take no placeholders.
     */
    private void send(CommandSender sender, String path) {
        sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage(path)));
    }

    /** 在调用者线程（区域线程兼容）上执行回调消息投递；控制台走全局线程 */
    private void runSync(CommandSender sender, Runnable runnable) {
        // Player senders get the callback on their own entity scheduler; console and other senders
        // get it on the global scheduler.
        if (sender instanceof Player player) {
            IScheduler.runAtEntity(plugin, player, runnable);
        } else {
            IScheduler.runGlobal(plugin, runnable);
        }
    }
}
