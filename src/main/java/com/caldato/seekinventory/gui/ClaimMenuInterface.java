/*
 * Shows a paged 54-slot menu of one player's saved snapshots of a single type, and lets the player
 * open a chosen snapshot to claim from it. open picks a type that has a usable grant and loads the
 * snapshot list and taken counts on an async thread. It then re-checks the grant on the player's
 * thread and builds the menu. Every click passes through the shared GUIListener into handleClick,
 * which turns pages, switches tabs by calling open again, or calls openSnapshot. openSnapshot
 * checks ownership and grant before handing off to ClaimInterface. ACTIVE_GUIS holds each player's
 * current menu; the close handler compares serials so that a replaced menu never removes the menu
 * that replaced it.
 */
package com.caldato.seekinventory.gui;

import com.caldato.seekinventory.SeekInventory;
import com.caldato.seekinventory.claim.ClaimGrant;
import com.caldato.seekinventory.claim.ClaimManager;
import com.caldato.seekinventory.curios.CuriosSupport;
import com.caldato.seekinventory.util.VersionCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

import pers.tany.yukinoaapi.interfacepart.jsonText.IBungee;
import pers.tany.yukinoaapi.interfacepart.other.IRandom;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;
import pers.tany.yukinoaapi.realizationpart.builder.ItemBuilder;
import pers.tany.yukinoaapi.realizationpart.item.GlassPaneUtil;

/**
 * 玩家自助查回的快照浏览 GUI（ClaimInterface 之前的中间层）。
 *
 * 布局（54 格）：
 * - 0-44：当前页的快照条目
 * - 45 / 53：上一页 / 下一页；46：使用指南；52：配额信息
 * - 47 / 49 / 51：类型页签（普通背包 / 末影箱 / Curios），有配额才可点
 *
 * 点击条目 -> 进入 ClaimInterface。
 * 本界面无需放物品，纯 UI。
 */
public class ClaimMenuInterface implements InventoryHolder
{
    /**
     * One menu per player, keyed by UUID; the constructor stores it here before it is shown, and
     * the async callbacks in openSnapshot look it up here to clear its loading flag.
     */
    private static final Map<UUID, ClaimMenuInterface> ACTIVE_GUIS = new ConcurrentHashMap<>();
    /**
     * Guards registerListener so the single GUIListener is registered only once; cleanup resets it
     * so a later registration works again.
     */
    private static boolean registered = false;

    /**
     * Slots 0-44 hold entries, so a page index p starts at snapshot p*45.
     */
    private static final int ITEMS_PER_PAGE = 45;
    // 页签槽位（固定 3 个槽位，对应 ClaimManager.allTypes() 的顺序：背包 / 末影箱 / Curios）
    private static final int[] TAB_SLOTS = {47, 49, 51};
    private static final int GUIDE_SLOT = 46;
    private static final int QUOTA_SLOT = 52;

    private final SeekInventory plugin;
    private final String serial;
    private final Inventory inventory;
    private final Player viewer;
    private final String type;
    private final List<ClaimManager.SnapshotEntry> snapshots;
    /**
     * Maps a snapshot id to how many of its entries the player has already claimed; ids that are
     * absent count as 0 in buildEntry.
     */
    private final Map<Long, Integer> takenCounts;
    private final int totalPages;
    private int currentPage;
    // 防连点：置 true 后忽略本界面的再次点击，防同一快照开出两份
    private boolean loading;

    /**
     * Formats epoch seconds after they are multiplied to milliseconds, as in buildEntry and
     * buildQuotaItem.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Called from every constructor, so the first menu ever built registers the listener and later
     * calls do nothing.
     */
    public static synchronized void registerListener(Plugin plugin)
    {
        if (!registered)
        {
            Bukkit.getPluginManager().registerEvents(new GUIListener(), plugin);
            registered = true;
        }
    }

    /** 清空静态引用并允许重新注册监听器 */
    public static synchronized void cleanup()
    {
        // Clears every tracked menu, so clicks in menus still open afterwards find no entry and
        // are only cancelled by the listener.
        ACTIVE_GUIS.clear();
        registered = false;
    }

    /**
     * 打开快照浏览界面。在异步线程查快照列表 / 聚合已领条目，回到玩家线程创建界面。
     *
     * @param preferredType 希望打开的页签类型（null 则自动选第一个有配额的类型）
     */
    public static void open(SeekInventory plugin, Player player, String preferredType, int page)
    {
        // Returns null only when the player has no usable grant of any type; in that case no async
        // work is started.
        String type = pickType(plugin, player, preferredType);
        if (type == null)
        {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("claim.my-grants-empty")));
            return;
        }
        IScheduler.runAsync(plugin, new Runnable()
        {
            @Override
            public void run()
            {
                // Both queries run off the player's thread; the lists they return are handed to
                // the menu as they are.
                List<ClaimManager.SnapshotEntry> list = plugin.getClaimManager().listSnapshots(player.getName(), type);
                Map<Long, Integer> taken = plugin.getClaimManager().countTakenBySnapshot(player.getName());
                IScheduler.runAtEntity(plugin, player, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The player may have left while the queries ran; opening an inventory for
                        // an offline player is skipped.
                        if (!player.isOnline()) return;
                        // 异步加载期间配额可能已过期/用尽：重新校验，别打开个空界面
                        if (plugin.getClaimManager().getUsableGrant(player.getName(), type) == null)
                        {
                            String fallback = pickType(plugin, player, null);
                            // Re-enters open with no preference, so the first type that still has
                            // a usable grant is loaded from scratch at page 0.
                            if (fallback != null) open(plugin, player, null, 0);
                            else player.sendMessage(IString.color(
                                    plugin.getLanguageManager().getMessage("claim.my-grants-empty")));
                            return;
                        }
                        // The page is clamped inside the constructor, so a stale page number from
                        // a caller stays in range.
                        ClaimMenuInterface gui = new ClaimMenuInterface(plugin, player, type, list, taken, page);
                        player.openInventory(gui.getInventory());
                    }
                });
            }
        });
    }

    /**
     * 在异步线程查快照，回到玩家线程打开条目预览（确认领取）界面。
     *
     * @param backToMenu true 表示从浏览菜单点进来的（二级界面要挂返回）
     * @param menuPage 浏览菜单当前页（仅 backToMenu 时有效）
     */
    public static void openSnapshot(SeekInventory plugin, Player player, String type, long snapshotId,
                                    boolean backToMenu, int menuPage)
    {
        IScheduler.runAsync(plugin, new Runnable()
        {
            @Override
            public void run()
            {
                // Looks the snapshot up by id alone, so the ownership and type check below is what
                // keeps a player to their own snapshots.
                ClaimManager.SnapshotEntry entry = plugin.getClaimManager().getSnapshotById(snapshotId);
                // 校验归属/类型：只允许打开属于该玩家且类型匹配的快照
                if (entry == null
                        || !entry.getPlayerName().equalsIgnoreCase(player.getName())
                        || !entry.getType().equals(type))
                {
                    IScheduler.runAtEntity(plugin, player, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ClaimMenuInterface menu = ACTIVE_GUIS.get(player.getUniqueId());
                            // Clears the double-click guard even on failure; otherwise the menu
                            // would ignore every later entry click.
                            if (menu != null) menu.loading = false;
                            player.sendMessage(IString.color(
                                    plugin.getLanguageManager().getMessage("claim.snapshot-not-found")));
                        }
                    });
                    return;
                }
                // Parsing and loading the taken slots both happen on the async thread; only
                // opening the view returns to the player's thread.
                LinkedHashMap<Integer, ItemStack> items = plugin.getClaimManager().parseSnapshotItems(entry);
                // 已领的格子：打开时就要反映
                Set<Integer> taken = plugin.getClaimManager().loadTakenSlots(player.getName(), snapshotId);
                IScheduler.runAtEntity(plugin, player, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!player.isOnline()) return;
                        ClaimMenuInterface menu = ACTIVE_GUIS.get(player.getUniqueId());
                        // Cleared before any early return below, so every outcome lets the menu
                        // accept clicks again.
                        if (menu != null) menu.loading = false;
                        if (items.isEmpty())
                        {
                            player.sendMessage(IString.color(
                                    plugin.getLanguageManager().getMessage("claim.snapshot-empty")));
                            return;
                        }
                        // 加载期间配额可能已过期/用尽：提示原因，不打开
                        if (plugin.getClaimManager().getUsableGrant(player.getName(), type) == null)
                        {
                            ClaimGrant grant = plugin.getClaimManager().getGrant(player.getName(), type);
                            // Picks the reason: no grant at all gives no-grant; a grant that
                            // exists but has expired gives grant-expired; otherwise it is treated
                            // as used up.
                            String key = grant == null ? "claim.no-grant"
                                    : (grant.isExpired() ? "claim.grant-expired" : "claim.grant-exhausted");
                            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage(key)));
                            return;
                        }
                        ClaimInterface gui = new ClaimInterface(player, entry, items, taken, plugin);
                        // Only menu clicks pass true, and menuPage tells the detail screen which
                        // page of this menu to come back to.
                        if (backToMenu) gui.setBackToMenu(menuPage);
                        player.openInventory(gui.getInventory());
                        gui.sendOpenWarning();
                    }
                });
            }
        });
    }

    /** 玩家当前是否未打开真正的容器 GUI（背包 = CRAFTING / CREATIVE） */
    public static boolean isIdle(Player player)
    {
        // With no container open, the top inventory is the player's own crafting grid, or the
        // creative inventory in creative mode.
        InventoryType top = player.getOpenInventory().getTopInventory().getType();
        return top == InventoryType.CRAFTING || top == InventoryType.CREATIVE;
    }

    /**
     * 发送能点的聊天按钮，点击执行打开快照浏览界面的指令。
     * type 为 null 时指令不带参数（按 allTypes 顺序自动选第一个有配额的类型），
     * 否则指令内嵌类型短 ID。
     */
    public static void sendOpenButton(SeekInventory plugin, Player player, String type)
    {
        String line   = plugin.getLanguageManager().getMessage("claim.open-button-line");
        String button = plugin.getLanguageManager().getMessage("claim.open-button");
        String hover  = plugin.getLanguageManager().getMessage("claim.open-button-hover");
        // For example, enderchest gives "/seekclaim open end", and null gives "/seekclaim open",
        // which lets the command choose the type.
        String command = "/seekclaim open" + (type == null ? "" : " " + shortType(type));
        IBungee.sendPartShowCommandMessage(player,
                IString.color(line), IString.color(button), IString.color(button),
                hover, command, true);
    }

    /** 选类型：优先指定的，否则第一个有可用配额的（allTypes 顺序：背包/末影箱/Curios） */
    private static String pickType(SeekInventory plugin, Player player, String preferred)
    {
        // A preferred type is accepted only if it has a usable grant; otherwise the search falls
        // through to allTypes order.
        if (preferred != null && plugin.getClaimManager().getUsableGrant(player.getName(), preferred) != null)
        {
            return preferred;
        }
        for (String t : ClaimManager.allTypes())
        {
            if (plugin.getClaimManager().getUsableGrant(player.getName(), t) != null) return t;
        }
        return null;
    }

    /** 类型的短 ID（用于指令参数） */
    static String shortType(String type)
    {
        // Any value other than the two known types, null included, maps to "curios".
        if ("inventory".equals(type)) return "inv";
        if ("enderchest".equals(type)) return "end";
        return "curios";
    }

    private ClaimMenuInterface(SeekInventory plugin, Player viewer, String type,
                               List<ClaimManager.SnapshotEntry> snapshots, Map<Long, Integer> takenCounts, int page)
    {
        this.plugin = plugin;
        this.viewer = viewer;
        this.type = type;
        this.snapshots = snapshots;
        this.takenCounts = takenCounts;
        // Identifies this menu instance; the close handler compares it with the tracked menu to
        // decide whether to untrack.
        this.serial = IRandom.createRandomString(8);
        // For example, 46 snapshots give ceil(46/45)=2 pages, while 0 snapshots still give 1 page,
        // so an empty list shows one page of filler.
        this.totalPages = Math.max(1, (int) Math.ceil(snapshots.size() / (double) ITEMS_PER_PAGE));
        // Clamps into [0, totalPages-1]: a request for page 5 with 2 pages shows page 1, and -1
        // shows page 0.
        this.currentPage = Math.max(0, Math.min(page, totalPages - 1));

        Map<String, String> ph = new HashMap<>();
        ph.put("type", plugin.getClaimReporter().getTypeDisplay(type));
        this.inventory = Bukkit.createInventory(this, 54,
                IString.color(plugin.getLanguageManager().getMessage("claim.menu-title", ph)));

        // Registering here covers menus built before any explicit registerListener call.
        registerListener(plugin);
        // Stored before openInventory runs in open, so the close event of the menu being replaced
        // sees this newer serial and leaves the entry alone.
        ACTIVE_GUIS.put(viewer.getUniqueId(), this);
        render();
    }

    public Inventory getInventory()
    {
        return inventory;
    }

    /** 整体刷新：列表填充、功能按钮、页签、配额信息 */
    private void render()
    {
        // 列表区
        ItemStack listFiller = GlassPaneUtil.getGlassPane(0)
                .setDisplayName(msg("claim.menu-list-filler-name"))
                .setLore(plugin.getLanguageManager().getMessageList("claim.menu-list-filler-lore"))
                .getItemStack();
        int start = currentPage * ITEMS_PER_PAGE;
        for (int i = 0; i < ITEMS_PER_PAGE; i++)
        {
            int index = start + i;
            // Slots past the end of the list get the filler pane; on the last page, for instance,
            // 46 snapshots fill only slot 0.
            inventory.setItem(i, index < snapshots.size() ? buildEntry(index) : listFiller);
        }

        // 最后一行铺黑色占位，再放功能按钮
        ItemStack barFiller = GlassPaneUtil.getGlassPane(15).setDisplayName("§r").getItemStack();
        // Fills the whole bottom row first, so every slot that is not given a button later (48,
        // 50, and 51 when Curios is missing) stays a blank pane.
        for (int i = ITEMS_PER_PAGE; i < 54; i++)
        {
            inventory.setItem(i, barFiller);
        }
        // The previous and next buttons show a disabled pane at the first and last page;
        // handleClick checks the same bounds again, so clicking a disabled pane does nothing.
        inventory.setItem(45, currentPage > 0
                ? pane(11, "claim.prev-page", "claim.prev-lore")
                : pane(15, "claim.no-prev", "claim.disabled-lore"));
        inventory.setItem(53, currentPage < totalPages - 1
                ? pane(14, "claim.next-page", "claim.next-lore")
                : pane(15, "claim.no-next", "claim.disabled-lore"));

        // 使用指南
        inventory.setItem(GUIDE_SLOT, new ItemBuilder(Material.BOOK)
                .setDisplayName(msg("claim.menu-guide-name"))
                .setLore(plugin.getLanguageManager().getMessageList("claim.menu-guide-lore"))
                .getItemStack());

        // 配额信息
        inventory.setItem(QUOTA_SLOT, buildQuotaItem());

        // 类型页签（allTypes 固定顺序，与 TAB_SLOTS 一一对应）；Curios 未装则该槽位留空（黑玻璃填充）
        List<String> types = ClaimManager.allTypes();
        // Index i of TAB_SLOTS is paired with allTypes().get(i), so this needs allTypes to return
        // at least three types in that fixed order.
        for (int i = 0; i < TAB_SLOTS.length; i++)
        {
            String t = types.get(i);
            // Skipping leaves the bar filler in that slot; handleClick still maps the slot to
            // curios, but with no usable grant it only sends the hint.
            if ("curios".equals(t) && !CuriosSupport.isAvailable()) continue;
            inventory.setItem(TAB_SLOTS[i], buildTab(t));
        }
    }

    private ItemStack buildEntry(int index)
    {
        ClaimManager.SnapshotEntry entry = snapshots.get(index);
        // Snapshots with nothing claimed yet have no map entry and show 0, which also hides the
        // taken lore line below.
        int taken = takenCounts.getOrDefault(entry.getId(), 0);

        Map<String, String> ph = new HashMap<>();
        // Numbers count down from the list size: with 10 snapshots, index 0 is shown as 10 and
        // index 9 as 1.
        ph.put("number", String.valueOf(snapshots.size() - index)); // 第N次（新的在前）
        // createdAt is in epoch seconds, so it is multiplied by 1000 for Date; the same unit is
        // used for the age below.
        ph.put("time", dateFormat.format(new Date(entry.getCreatedAt() * 1000L)));
        ph.put("ago", formatAgo(System.currentTimeMillis() / 1000L - entry.getCreatedAt()));
        ph.put("taken", String.valueOf(taken));

        // Only the very first entry of the whole list, on page 0, uses the latest-entry name.
        String name = msg(index == 0 ? "claim.menu-entry-name-latest" : "claim.menu-entry-name", ph);
        List<String> lore = new ArrayList<>();
        lore.add(msg("claim.menu-entry-time", ph));
        lore.add(msg("claim.menu-entry-ago", ph));
        if (taken > 0) lore.add(msg("claim.menu-entry-taken", ph));
        lore.add("");
        lore.add(msg("claim.menu-entry-click"));

        return new ItemBuilder(typeIcon(type))
                .setDisplayName(name)
                .setLore(lore)
                .getItemStack();
    }

    private ItemStack buildTab(String t)
    {
        Map<String, String> ph = new HashMap<>();
        ph.put("type", plugin.getClaimReporter().getTypeDisplay(t));
        // A tab with no usable grant becomes a plain pane with the "none" texts and no remaining
        // count.
        ClaimGrant grant = plugin.getClaimManager().getUsableGrant(viewer.getName(), t);

        if (grant == null)
        {
            return GlassPaneUtil.getGlassPane(8)
                    .setDisplayName(msg("claim.menu-tab-none-name", ph))
                    .setLore(plugin.getLanguageManager().getMessageList("claim.menu-tab-none-lore"))
                    .getItemStack();
        }
        ph.put("remaining", String.valueOf(grant.getRemaining()));
        boolean selected = t.equals(type);
        List<String> lore = new ArrayList<>();
        for (String line : plugin.getLanguageManager().getMessageList(
                selected ? "claim.menu-tab-selected-lore" : "claim.menu-tab-lore"))
        {
            // Lines from getMessageList carry no placeholder substitution, so {remaining} and
            // {type} are replaced here by hand.
            lore.add(line.replace("{remaining}", ph.get("remaining"))
                    .replace("{type}", ph.get("type")));
        }
        return new ItemBuilder(typeIcon(t))
                .setDisplayName(msg(selected ? "claim.menu-tab-selected-name" : "claim.menu-tab-name", ph))
                .setLore(lore)
                .getItemStack();
    }

    private ItemStack buildQuotaItem()
    {
        List<String> lore = new ArrayList<>();
        // One lore line per usable grant, followed by the fixed tail lines; with no grants only
        // the tail shows.
        for (ClaimGrant grant : plugin.getClaimManager().getUsableGrants(viewer.getName()))
        {
            Map<String, String> ph = new HashMap<>();
            ph.put("type", plugin.getClaimReporter().getTypeDisplay(grant.getGrantType()));
            ph.put("remaining", String.valueOf(grant.getRemaining()));
            // expireAt is in epoch seconds, converted to milliseconds the same way as snapshot
            // times.
            ph.put("expire", dateFormat.format(new Date(grant.getExpireAt() * 1000L)));
            ph.put("left", formatLeft(grant.getRemainingSeconds()));
            lore.add(msg("claim.menu-quota-line", ph));
        }
        lore.addAll(plugin.getLanguageManager().getMessageList("claim.menu-quota-tail"));
        return new ItemBuilder(VersionCompat.CLOCK)
                .setDisplayName(msg("claim.menu-quota-name"))
                .setLore(lore)
                .getItemStack();
    }

    private ItemStack pane(int color, String nameKey, String loreKey)
    {
        return GlassPaneUtil.getGlassPane(color)
                .setDisplayName(msg(nameKey))
                .setLore(plugin.getLanguageManager().getMessageList(loreKey))
                .getItemStack();
    }

    /**
     * Any type other than the two known ones gets the totem icon, matching shortType's fallback to
     * curios.
     */
    private static Material typeIcon(String type)
    {
        if ("inventory".equals(type)) return Material.CHEST;
        if ("enderchest".equals(type)) return Material.ENDER_CHEST;
        return VersionCompat.TOTEM;
    }

    private void handleClick(InventoryClickEvent evt)
    {
        // 本界面只是浏览层：所有物品都不能拿
        evt.setCancelled(true);

        // 只处理上方 GUI 的点击
        int raw = evt.getRawSlot();
        // Raw slots 0-53 belong to this menu; higher values are the player's inventory and
        // negative values are clicks outside the window.
        if (raw < 0 || raw >= 54) return;

        if (raw < ITEMS_PER_PAGE)
        {
            // For example, page 1 and slot 3 give snapshot index 48.
            int index = currentPage * ITEMS_PER_PAGE + raw;
            // Empty filler slots and repeated clicks while a snapshot is still loading are
            // ignored; openSnapshot's callbacks clear loading again.
            if (index >= snapshots.size() || loading) return;
            loading = true;
            ClaimMenuInterface.openSnapshot(plugin, viewer, type, snapshots.get(index).getId(), true, currentPage);
            return;
        }

        // Slots 45 and 53 fall through to the tab loop when the button is disabled, and they match
        // no tab slot, so nothing happens.
        if (raw == 45 && currentPage > 0)
        {
            currentPage--;
            render();
            return;
        }
        if (raw == 53 && currentPage < totalPages - 1)
        {
            currentPage++;
            render();
            return;
        }

        // 页签（allTypes 顺序与 TAB_SLOTS 对应）
        List<String> types = ClaimManager.allTypes();
        for (int i = 0; i < TAB_SLOTS.length; i++)
        {
            if (raw != TAB_SLOTS[i]) continue;
            String t = types.get(i);
            // Clicking the tab already shown does nothing, so no reload runs.
            if (t.equals(type)) return;
            // The grant is checked again at click time, because the rendered tab may be out of
            // date.
            if (plugin.getClaimManager().getUsableGrant(viewer.getName(), t) == null)
            {
                Map<String, String> ph = new HashMap<>();
                ph.put("type", plugin.getClaimReporter().getTypeDisplay(t));
                viewer.sendMessage(IString.color(msg("claim.menu-tab-none-hint", ph)));
                return;
            }
            // Opens a fresh menu at page 0; open checks the grant once more after its async load.
            ClaimMenuInterface.open(plugin, viewer, t, 0);
            return;
        }
    }

    private String msg(String key)
    {
        return plugin.getLanguageManager().getMessage(key);
    }

    private String msg(String key, Map<String, String> ph)
    {
        return plugin.getLanguageManager().getMessage(key, ph);
    }

    private String formatAgo(long seconds)
    {
        // A createdAt in the future gives a negative age, which is clamped to 0 and shown as 1
        // minute.
        seconds = Math.max(0, seconds);
        Map<String, String> ph = new HashMap<>();
        if (seconds < 3600)
        {
            // Ages under a minute still read as 1 minute: 30 seconds gives max(1, 0) = 1, and 150
            // seconds gives 2.
            ph.put("minutes", String.valueOf(Math.max(1, seconds / 60)));
            return msg("claim.ago-minutes", ph);
        }
        if (seconds < 86400)
        {
            // Whole hours, rounded down: 7200 seconds gives 2, and 86399 seconds gives 23.
            ph.put("hours", String.valueOf(seconds / 3600));
            return msg("claim.ago-hours", ph);
        }
        // From one day up, 90000 seconds gives 1 day.
        ph.put("days", String.valueOf(seconds / 86400));
        return msg("claim.ago-days", ph);
    }

    /**
     * Splits the seconds into hours and leftover minutes: 3725 seconds gives 1 hour and (3725 %
     * 3600) / 60 = 2 minutes.
     */
    private String formatLeft(long seconds)
    {
        Map<String, String> ph = new HashMap<>();
        ph.put("hours", String.valueOf(seconds / 3600));
        ph.put("minutes", String.valueOf((seconds % 3600) / 60));
        return msg("claim.duration-format", ph);
    }

    public String getSerial()
    {
        return serial;
    }

    private static class GUIListener implements Listener
    {
        /**
         * LOWEST priority runs this before other handlers, so they already see the event
         * cancelled.
         */
        @EventHandler(priority = EventPriority.LOWEST)
        public void onInventoryClick(InventoryClickEvent evt)
        {
            // Identified by the inventory holder, so every ClaimMenuInterface routes through here,
            // whatever its serial.
            if (!(evt.getInventory().getHolder() instanceof ClaimMenuInterface)) return;
            ClaimMenuInterface gui = ACTIVE_GUIS.get(evt.getWhoClicked().getUniqueId());
            // A menu with no tracked entry, for example after cleanup, is still locked but ignores
            // all buttons.
            if (gui == null)
            {
                evt.setCancelled(true);
                return;
            }
            gui.handleClick(evt);
        }

        @EventHandler(priority = EventPriority.LOWEST)
        public void onInventoryDrag(InventoryDragEvent evt)
        {
            // Drags are always cancelled, because handleClick only sees single clicks.
            if (!(evt.getInventory().getHolder() instanceof ClaimMenuInterface)) return;
            evt.setCancelled(true);
        }

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent evt)
        {
            if (!(evt.getInventory().getHolder() instanceof ClaimMenuInterface)) return;
            UUID uuid = evt.getPlayer().getUniqueId();
            ClaimMenuInterface gui = ACTIVE_GUIS.get(uuid);
            ClaimMenuInterface holder = (ClaimMenuInterface) evt.getInventory().getHolder();
            // Untracks only when the closing menu is the tracked one; when open replaces a menu,
            // the newer menu is already stored, and this check keeps it.
            if (gui != null && holder.getSerial().equals(gui.getSerial()))
            {
                ACTIVE_GUIS.remove(uuid);
            }
        }

        @EventHandler
        public void onPlayerQuit(PlayerQuitEvent evt)
        {
            // Quitting drops the entry outright, because no close comparison is needed once the
            // player is gone.
            ACTIVE_GUIS.remove(evt.getPlayer().getUniqueId());
        }
    }
}
