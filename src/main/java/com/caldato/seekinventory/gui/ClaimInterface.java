/*
 * Shows one stored item snapshot to a player as a chest view from which single slots can be
 * claimed, and records what was claimed. The constructor picks the layout by snapshot type, builds
 * the view and registers it in ACTIVE_GUIS under the viewer's UUID. After every change, renderPage
 * redraws the whole view from itemMap and takenSlots. A shared static listener routes clicks to
 * handleClick, which maps a view slot to a snapshot slot and calls handleTake; there the claim
 * manager consumes one use before a copy of the item is given. On close or quit the entry leaves
 * ACTIVE_GUIS and handleClose submits one summary log for the session.
 */
package com.caldato.seekinventory.gui;

import com.caldato.seekinventory.SeekInventory;
import com.caldato.seekinventory.claim.ClaimGrant;
import com.caldato.seekinventory.claim.ClaimLog;
import com.caldato.seekinventory.claim.ClaimManager;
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
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.other.IRandom;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;
import pers.tany.yukinoaapi.realizationpart.builder.ItemBuilder;
import pers.tany.yukinoaapi.realizationpart.item.GlassPaneUtil;

/**
 * 快照领取界面
 * 
 * 布局说明：
 *   - inventory：45 格单页，物品按快照格位原样展示；41~44 放 4 个规则提示玻璃板
 *   - curios：54 格，上 5 行按每页 45 格分页展示物品；第 6 行为导航栏：
 *     45 上一页、53 下一页、49 信息纸，47/48/50/51 为规则提示玻璃板
 *   - 其他类型：36 格单页，底行（27~35）铺填充玻璃板，28/30/32/34 为规则提示玻璃板
 *   - 已领取的格：灰色玻璃板占位 + lore，不可再领取
 *   - SHIFT+左键 领取；其他点击仅发送提示
 */
public class ClaimInterface implements InventoryHolder {

    /**
     * At most one open view per player UUID. A newer view for the same player replaces the older
     * entry, and the listener looks up every click and close here.
     */
    private static final Map<UUID, ClaimInterface> ACTIVE_GUIS = new ConcurrentHashMap<UUID, ClaimInterface>();
    /**
     * Keeps the single static listener from being registered twice when several views are built.
     */
    private static boolean registered = false;

    /** curios 单页容量 = 上 5 行（第 6 行为导航栏） */
    private static final int ITEMS_PER_PAGE = 45;

    // ---- 规则提示格（详见 claim.rule1~4-name）----
    private static final int RULE_PANE_COUNT = 4;
    /** 规则提示玻璃板颜色，顺序与 rule1~4 对应 */
    private static final int[] RULE_PANE_COLORS = {4, 1, 14, 2};
    /** 非 inventory、非 curios 类型底行的规则提示槽位 */
    private static final int[] ENDERCHEST_RULE_SLOTS = {28, 30, 32, 34};
    /** curios 第 6 行翻页按钮之间的 4 个规则提示槽 */
    private static final int[] CURIOS_RULE_SLOTS = {47, 48, 50, 51};

    /**
     * Gives access to the language, claim manager and reporter services that every render and
     * claim step reads.
     */
    private final SeekInventory plugin;
    /**
     * Random tag that tells this instance apart from other views held by the same player. The
     * close handler compares it to ignore closes of replaced views.
     */
    private final String serial;
    private final Inventory inventory;
    private final Player viewer;
    private final String type;
    /**
     * The snapshot id and creation time (in seconds, as the title formatting shows) identify the
     * claimed snapshot when consuming a use and when logging.
     */
    private final long snapshotId;
    private final long snapshotTime;
    /**
     * Only curios views are paged. For every other type, view slot and snapshot slot are the same
     * number.
     */
    private final boolean paged;
    private final int guiSize;

    /** 全部物品的快照格位 */
    private final List<Integer> globalSlots;
    /** globalSlot -> 物品快照 */
    private final LinkedHashMap<Integer, ItemStack> itemMap;
    /** 已被领取的格子 */
    private final Set<Integer> takenSlots;

    /**
     * Zero-based page index. It is only changed by the prev/next buttons and is always kept in the
     * range 0..totalPages-1.
     */
    private int currentPage;
    private final int totalPages;

    /** 当前会话领取汇总：去色物品名 -> 数量 */
    private final LinkedHashMap<String, Integer> sessionItems = new LinkedHashMap<String, Integer>();
    /**
     * Counts the successful claims in this session. A value of zero means no summary log is
     * submitted on close.
     */
    private int sessionCount;
    /**
     * Set on the first close or quit, so a later call submits no second log.
     */
    private boolean reported;
    /** 关闭后是否返回领取菜单 */
    private boolean backToMenu;
    /**
     * The claim-menu page to reopen after closing. It is only used when backToMenu was set through
     * setBackToMenu.
     */
    private int menuPage;

    /**
     * SimpleDateFormat is not thread-safe, so each view keeps its own instance. It is only used
     * for the title.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * The listener is shared by all views, so it is registered once per plugin lifetime.
     */
    public static synchronized void registerListener(Plugin plugin) {
        if (!registered) {
            Bukkit.getPluginManager().registerEvents(new GUIListener(), plugin);
            registered = true;
        }
    }

    /**
     * Forgets all open views and resets the flag, so the next registerListener call registers a
     * fresh listener.
     */
    public static synchronized void cleanup() {
        ACTIVE_GUIS.clear();
        registered = false;
    }

    public ClaimInterface(Player viewer, ClaimManager.SnapshotEntry entry, LinkedHashMap<Integer, ItemStack> itemMap,
                          Set<Integer> takenSlots, SeekInventory plugin) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.type = entry.getType();
        this.snapshotId = entry.getId();
        this.snapshotTime = entry.getCreatedAt();
        this.itemMap = itemMap;
        this.takenSlots = takenSlots;
        // Copies the keys in itemMap's insertion order. Paging walks this list, so page contents
        // follow that order and not the numeric slot order.
        this.globalSlots = new ArrayList<Integer>(itemMap.keySet());
        this.serial = IRandom.createRandomString(8);
        this.currentPage = 0;

        if ("curios".equals(type)) {
            // curios：按 45 格分页，第 6 行为导航栏（见 renderNavigationBar）
            this.paged = true;
            this.guiSize = 54;
            // Rounds up so a partial page still counts, with a minimum of one. For example, 100
            // items give ceil(100/45)=3 pages, and 0 items give 1 page so the navigation bar still
            // renders.
            this.totalPages = Math.max(1, (int) Math.ceil(globalSlots.size() / (double) ITEMS_PER_PAGE));
        } else {
            // 其余类型单页：inventory 45 格，其他 36 格
            this.paged = false;
            this.guiSize = "inventory".equals(type) ? 45 : 36;
            this.totalPages = 1;
        }

        Map<String, String> ph = new HashMap<String, String>();
        ph.put("type", plugin.getClaimReporter().getTypeDisplay(type));
        // snapshotTime is stored in seconds, and Date needs milliseconds.
        ph.put("time", dateFormat.format(new Date(snapshotTime * 1000L)));
        String title = plugin.getLanguageManager().getMessage("claim.gui-title", ph);
        // This object is passed as the holder, which is how the listener recognises these
        // inventories by holder type.
        this.inventory = Bukkit.createInventory(this, guiSize, IString.color(title));

        // Registration and the ACTIVE_GUIS entry must exist before the player can click. The view
        // is filled last, once the inventory and all fields are set.
        registerListener(plugin);
        ACTIVE_GUIS.put(viewer.getUniqueId(), this);
        renderPage();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Marks that closing this view should send the player back to the claim menu at the given
     * page.
     */
    public void setBackToMenu(int page) {
        this.backToMenu = true;
        this.menuPage = page;
    }

    // ---------------- 渲染 ----------------

    private void renderPage() {
        // Curios views redraw both the item area and the navigation bar on each page change.
        // Single-page views draw items first and then lay the rule area over them.
        if (paged) {
            renderPagedItems();
            renderNavigationBar();
        } else {
            renderDirectItems();
        }
    }

    private void renderPagedItems() {
        // Clears the 45 item slots first. Otherwise a shorter last page would keep items from the
        // previous page.
        for (int i = 0; i < ITEMS_PER_PAGE; i++) {
            inventory.setItem(i, null);
        }

        int start = currentPage * ITEMS_PER_PAGE;
        // For example, with 100 items on page index 2: start=90 and end=100, so view slots 0..9
        // are filled and 10..44 stay empty.
        int end = Math.min(start + ITEMS_PER_PAGE, globalSlots.size());

        for (int i = start; i < end; i++) {
            int globalSlot = globalSlots.get(i);
            inventory.setItem(i - start, buildSlotItem(globalSlot));
        }
    }

    /**
     * 单页模式：物品按快照格位原样展示，没有物品的格子保持空，之后再渲染规则区。
     */
    private void renderDirectItems() {
        // Writes every slot, including null for empty snapshot slots, so a redraw also clears
        // markers or items that were shown before.
        for (int slot = 0; slot < guiSize; slot++) {
            inventory.setItem(slot, buildSlotItem(slot));
        }
        renderRuleArea();
    }

    /** 规则提示格（详见 claim.rule1~4-name） */
    private void renderRuleArea() {
        // Inventory views keep their rule panes in slots 41..44. Other single-page types fill the
        // whole bottom row 27..35 with filler and then overwrite four of those slots.
        if ("inventory".equals(type)) {
            // 4 个玻璃板放在最后一行末尾 41~44
            for (int i = 0; i < RULE_PANE_COUNT; i++) {
                inventory.setItem(41 + i, buildRulePane(i));
            }
        } else {
            ItemStack filler = buildFiller();
            for (int s = 27; s < 36; s++) {
                inventory.setItem(s, filler);
            }
            // 底行 4 个槽覆盖成规则提示玻璃板
            for (int i = 0; i < RULE_PANE_COUNT; i++) {
                inventory.setItem(ENDERCHEST_RULE_SLOTS[i], buildRulePane(i));
            }
        }
        // curios：规则玻璃格由 renderNavigationBar 渲染到上下翻页键之间
    }

    /**
     * index is 0-based. It selects both the colour from RULE_PANE_COLORS and the language keys
     * claim.rule1..rule4 for its name and lore.
     */
    private ItemStack buildRulePane(int index) {
        String key = "claim.rule" + (index + 1);
        return GlassPaneUtil.getGlassPane(RULE_PANE_COLORS[index])
                .setDisplayName(plugin.getLanguageManager().getMessage(key + "-name"))
                .setLore(plugin.getLanguageManager().getMessageList(key + "-lore"))
                .getItemStack();
    }

    /**
     * 已领取的格显示占位标记，其余显示带领取提示的物品副本。
     */
    private ItemStack buildSlotItem(int globalSlot) {
        // Slots without a snapshot item render as empty. Taken slots show a marker, and all other
        // slots show a copy with the claim hint.
        ItemStack origin = itemMap.get(globalSlot);
        if (origin == null) {
            return null;
        }
        return takenSlots.contains(globalSlot)
                ? buildTakenMarker(origin)
                : withTakeHint(origin);
    }

    /** 可领取的物品：复制原物品并在 lore 末尾追加领取提示；无 meta 时原样返回 */
    private ItemStack withTakeHint(ItemStack origin) {
        // The copy carries the extra lore, so itemMap keeps the original item that is later given
        // to the player.
        ItemStack display = origin.clone();
        ItemMeta meta = display.getItemMeta();
        if (meta == null) {
            return origin;
        }
        // Keeps any existing lore and appends the hint lines after it.
        List<String> lore = meta.hasLore() && meta.getLore() != null
                ? new ArrayList<String>(meta.getLore())
                : new ArrayList<String>();
        lore.addAll(plugin.getLanguageManager().getMessageList("claim.item-hint-lore"));
        meta.setLore(lore);
        display.setItemMeta(meta);
        return display;
    }

    /** 底行填充玻璃板 */
    private ItemStack buildFiller() {
        return GlassPaneUtil.getGlassPane(14)
                .setDisplayName(plugin.getLanguageManager().getMessage("claim.filler-name"))
                .setLore(plugin.getLanguageManager().getMessageList("claim.filler-lore"))
                .getItemStack();
    }

    /** 已领取占位：物品名 + 说明 lore */
    private ItemStack buildTakenMarker(ItemStack origin) {
        // The first lore line names the taken item through the {item} placeholder. The fixed
        // explanation lines follow.
        List<String> lore = new ArrayList<String>();
        Map<String, String> ph = new HashMap<String, String>();
        ph.put("item", getDisplayName(origin));
        lore.add(plugin.getLanguageManager().getMessage("claim.taken-lore-item", ph));
        lore.addAll(plugin.getLanguageManager().getMessageList("claim.taken-lore"));
        return GlassPaneUtil.getGlassPane(7)
                .setDisplayName(plugin.getLanguageManager().getMessage("claim.taken-name"))
                .setLore(lore)
                .getItemStack();
    }

    private void renderNavigationBar() {
        ItemStack filler = buildFiller();
        // Fills the entire sixth row first. The rule panes, page buttons and info paper written
        // afterwards then override their own slots, so the order of these writes matters.
        for (int i = ITEMS_PER_PAGE; i < 54; i++) {
            inventory.setItem(i, filler);
        }
        // 规则提示格放在上下翻页键之间
        for (int i = 0; i < RULE_PANE_COUNT; i++) {
            inventory.setItem(CURIOS_RULE_SLOTS[i], buildRulePane(i));
        }

        // 第 6 行两端为「上一页 / 下一页」按钮
        if (currentPage > 0) {
            inventory.setItem(45, GlassPaneUtil.getGlassPane(5)
                    .setDisplayName(plugin.getLanguageManager().getMessage("claim.prev-page"))
                    .setLore(plugin.getLanguageManager().getMessageList("claim.prev-lore"))
                    .getItemStack());
        } else {
            inventory.setItem(45, GlassPaneUtil.getGlassPane(7)
                    .setDisplayName(plugin.getLanguageManager().getMessage("claim.no-prev"))
                    .setLore(plugin.getLanguageManager().getMessageList("claim.disabled-lore"))
                    .getItemStack());
        }

        // Remaining uses are read again on every redraw, so the info paper reflects the count
        // after each claim.
        ClaimGrant grant = plugin.getClaimManager().getUsableGrant(viewer.getName(), type);
        int remaining = grant == null ? 0 : grant.getRemaining();
        Map<String, String> ph = new HashMap<String, String>();
        ph.put("page", String.valueOf(currentPage + 1));
        ph.put("total", String.valueOf(totalPages));
        ph.put("remaining", String.valueOf(remaining));
        ph.put("count", String.valueOf(globalSlots.size()));
        List<String> infoLore = new ArrayList<String>();
        // The info lore replaces placeholders by hand on each line, while the name goes through
        // getMessage with the ph map.
        for (String line : plugin.getLanguageManager().getMessageList("claim.info-lore")) {
            infoLore.add(line.replace("{page}", String.valueOf(currentPage + 1))
                    .replace("{total}", String.valueOf(totalPages))
                    .replace("{remaining}", String.valueOf(remaining))
                    .replace("{count}", String.valueOf(globalSlots.size())));
        }
        inventory.setItem(49, new ItemBuilder(Material.PAPER)
                .setDisplayName(plugin.getLanguageManager().getMessage("claim.info-name", ph))
                .setLore(infoLore)
                .getItemStack());

        // On the last page the right button is drawn as disabled. handleClick applies the same
        // bound before it increments.
        if (currentPage < totalPages - 1) {
            inventory.setItem(53, GlassPaneUtil.getGlassPane(5)
                    .setDisplayName(plugin.getLanguageManager().getMessage("claim.next-page"))
                    .setLore(plugin.getLanguageManager().getMessageList("claim.next-lore"))
                    .getItemStack());
        } else {
            inventory.setItem(53, GlassPaneUtil.getGlassPane(7)
                    .setDisplayName(plugin.getLanguageManager().getMessage("claim.no-next"))
                    .setLore(plugin.getLanguageManager().getMessageList("claim.disabled-lore"))
                    .getItemStack());
        }
    }

    // ---------------- 交互 ----------------

    private void handleClick(InventoryClickEvent evt) {
        // Every click in or below this view is cancelled, so no item is ever moved by hand. Clicks
        // in the player's own inventory (raw slot at or beyond guiSize) stop right after.
        evt.setCancelled(true);
        int slot = evt.getRawSlot();
        if (slot < 0 || slot >= guiSize) {
            return;
        }

        // 分页模式下第 6 行为导航栏：45 上一页，53 下一页
        if (paged && slot >= ITEMS_PER_PAGE) {
            if (slot == 45 && currentPage > 0) {
                currentPage--;
                renderPage();
            } else if (slot == 53 && currentPage < totalPages - 1) {
                currentPage++;
                renderPage();
            }
            return;
        }

        int globalSlot = resolveGlobalSlot(slot);
        // Filters out clicks on slots that hold no snapshot item, such as empty slots or slots
        // past the end of the list on the last page.
        if (globalSlot < 0 || !itemMap.containsKey(globalSlot)) {
            return;
        }

        // Only SHIFT+left-click claims. Any other click on an item only sends a hint.
        if (evt.getClick() != ClickType.SHIFT_LEFT) {
            sendMessage("claim.click-hint");
            return;
        }
        handleTake(globalSlot);
    }

    /**
     * Maps a view slot to a snapshot slot. Single-page views use the slot itself. Paged views
     * index into globalSlots; for example, page 1 and slot 3 give list index 48, and an index
     * past the list returns -1.
     */
    private int resolveGlobalSlot(int slot) {
        if (!paged) {
            return slot;
        }
        int listIndex = currentPage * ITEMS_PER_PAGE + slot;
        if (listIndex < 0 || listIndex >= globalSlots.size()) {
            return -1;
        }
        return globalSlots.get(listIndex);
    }

    private void handleTake(int globalSlot) {
        ItemStack origin = itemMap.get(globalSlot);
        if (origin == null) {
            return;
        }
        // A slot already taken shows the message and a redraw, so a stale view is refreshed to
        // show the marker.
        if (takenSlots.contains(globalSlot)) {
            sendMessage("claim.already-taken");
            renderPage();
            return;
        }
        // Space is checked before a use is consumed, so a full inventory costs nothing.
        if (!hasEnoughSpace(origin)) {
            sendMessage("claim.inventory-full");
            return;
        }

        // The claim manager decides whether this player may take this snapshot slot and consumes
        // the use. Every listed failure stops here before any item is given.
        ClaimManager.ConsumeResult result = plugin.getClaimManager()
                .tryConsume(viewer.getName(), type, snapshotId, globalSlot);
        switch (result) {
            // No grant, an expired grant or an exhausted grant all close the view through the
            // deferred close, since further claims cannot succeed.
            case NO_GRANT:
                sendMessage("claim.no-grant");
                closeLater();
                return;
            case EXPIRED:
                sendMessage("claim.grant-expired");
                closeLater();
                return;
            case EXHAUSTED:
                sendMessage("claim.grant-exhausted");
                closeLater();
                return;
            case ALREADY_TAKEN:
                sendMessage("claim.already-taken");
                renderPage();
                return;
            // Any other result counts as a successful consumption and falls through to hand out
            // the item.
            default:
                break;
        }

        // 次数已扣减，发放物品到背包，放不下的掉落在脚下
        // addItem returns whatever did not fit. Those stacks are dropped at the player's location,
        // so a consumed use always yields the item.
        Map<Integer, ItemStack> leftover = viewer.getInventory().addItem(origin.clone());
        if (!leftover.isEmpty()) {
            for (ItemStack rest : leftover.values()) {
                viewer.getWorld().dropItemNaturally(viewer.getLocation(), rest);
            }
        }
        viewer.updateInventory();

        String plainName = getPlainName(origin);
        // Session totals are keyed by the colour-stripped name, so items whose names differ only
        // in colour codes add up to one entry.
        sessionItems.put(plainName, sessionItems.getOrDefault(plainName, 0) + origin.getAmount());
        sessionCount++;

        ClaimGrant grant = plugin.getClaimManager().getUsableGrant(viewer.getName(), type);
        int remaining = grant == null ? 0 : grant.getRemaining();
        Map<String, String> ph = new HashMap<String, String>();
        ph.put("item", getDisplayName(origin));
        ph.put("amount", String.valueOf(origin.getAmount()));
        ph.put("remaining", String.valueOf(remaining));
        viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("claim.take-success", ph)));

        // Redraws from takenSlots, so the slot shows the taken marker once the set holds this
        // slot.
        renderPage();

        // When no use is left, the view closes after the success message.
        if (remaining <= 0) {
            sendMessage("claim.depleted-close");
            closeLater();
        }
    }

    /**
     * Estimates whether the stack fits in storage slots. Each empty slot takes a full stack, and
     * each similar stack takes its free room. For example, 20 items with max 64 and one similar
     * stack of 50: need 20-14=6, then an empty slot makes need negative, so the result is true.
     */
    private boolean hasEnoughSpace(ItemStack stack) {
        int need = stack.getAmount();
        // At least 1, so a stack size of zero still lets an empty slot reduce need.
        int max = Math.max(1, stack.getMaxStackSize());
        for (ItemStack slot : VersionCompat.getStorageContents(viewer.getInventory())) {
            if (slot == null || slot.getType() == Material.AIR) {
                need -= max;
            } else if (slot.isSimilar(stack)) {
                need -= Math.max(0, max - slot.getAmount());
            }
            if (need <= 0) {
                return true;
            }
        }
        return need <= 0;
    }

    /**
     * The close runs in a task scheduled for the viewer, not inside the current event handler. It
     * is skipped if the player has left by then.
     */
    private void closeLater() {
        IScheduler.runAtEntity(plugin, viewer, new Runnable() {
            @Override
            public void run() {
                if (viewer.isOnline()) {
                    viewer.closeInventory();
                }
            }
        });
    }

    /** quit=true 说明玩家已离线（不再返回菜单）；有领取记录时仅提交一次汇总日志 */
    private void handleClose(boolean quit) {
        // Returning to the menu is only attempted on a normal close, never on quit.
        if (!quit && backToMenu) {
            reopenMenuLater();
        }
        // Sessions without claims submit no log but are still marked reported, so a later call
        // also does nothing.
        if (reported || sessionCount <= 0) {
            reported = true;
            return;
        }
        reported = true;

        StringBuilder summary = new StringBuilder();
        // Builds entries such as Name×count, joined with the "、" separator, in the order the items
        // were first claimed.
        for (Map.Entry<String, Integer> e : sessionItems.entrySet()) {
            if (summary.length() > 0) {
                summary.append("、");
            }
            summary.append(e.getKey()).append("×").append(e.getValue());
        }

        // Uses getGrant plus isUsable instead of getUsableGrant, and reports 0 remaining when the
        // grant is missing or no longer usable.
        ClaimGrant grant = plugin.getClaimManager().getGrant(viewer.getName(), type);
        int remainingAfter = grant != null && grant.isUsable() ? grant.getRemaining() : 0;

        // The log takes the current time in seconds, the same unit as snapshotTime.
        ClaimLog log = new ClaimLog(-1L, viewer.getName(), type, snapshotId, snapshotTime,
                summary.toString(), sessionCount, remainingAfter, System.currentTimeMillis() / 1000L);
        plugin.getClaimReporter().submit(log);
    }

    /** 关闭界面后把玩家送回领取菜单（玩家在线、空闲且仍有可用授权时） */
    private void reopenMenuLater() {
        // Runs later on the viewer's scheduler after the close. It does nothing if the player went
        // offline, is not idle for the menu, or has no usable grants left.
        IScheduler.runAtEntity(plugin, viewer, new Runnable() {
            @Override
            public void run() {
                if (!viewer.isOnline() || !ClaimMenuInterface.isIdle(viewer)) {
                    return;
                }
                if (plugin.getClaimManager().getUsableGrants(viewer.getName()).isEmpty()) {
                    return;
                }
                ClaimMenuInterface.open(plugin, viewer, type, menuPage);
            }
        });
    }

    /**
     * Falls back to the material name when the item has no name, and to "?" for null.
     */
    private String getDisplayName(ItemStack stack) {
        if (stack == null) {
            return "?";
        }
        String name = IItem.getName(stack);
        return name == null || name.isEmpty() ? stack.getType().name() : name;
    }

    /**
     * Drops each '§' along with the character after it, so "§aSword" becomes "Sword". A '§' at the
     * very end has no follower and is kept.
     */
    private String getPlainName(ItemStack stack) {
        String name = getDisplayName(stack);
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '§' && i + 1 < name.length()) {
                i++;
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private void sendMessage(String path) {
        viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage(path)));
    }

    public String getSerial() {
        return serial;
    }

    /** 向查看者发送打开提示（含剩余次数与物品数） */
    public void sendOpenWarning() {
        // Uses the same remaining-use lookup as the info paper, and counts all snapshot items,
        // including ones already taken.
        ClaimGrant grant = plugin.getClaimManager().getUsableGrant(viewer.getName(), type);
        String remaining = String.valueOf(grant == null ? 0 : grant.getRemaining());
        String count = String.valueOf(itemMap.size());
        for (String line : plugin.getLanguageManager().getMessageList("claim.open-warning")) {
            viewer.sendMessage(IString.color(line.replace("{remaining}", remaining).replace("{count}", count)));
        }
    }

    // ---------------- 事件监听 ----------------

    private static class GUIListener implements Listener {

        /**
         * LOWEST priority lets this listener cancel the click before listeners at later priorities
         * see it.
         */
        @EventHandler(priority = EventPriority.LOWEST)
        public void onInventoryClick(InventoryClickEvent evt) {
            if (!(evt.getWhoClicked() instanceof Player)) {
                return;
            }
            if (!(evt.getInventory().getHolder() instanceof ClaimInterface)) {
                return;
            }
            Player player = (Player) evt.getWhoClicked();
            ClaimInterface gui = ACTIVE_GUIS.get(player.getUniqueId());
            // A click on one of these inventories with no registered view for the player is still
            // cancelled, so nothing can be taken from it.
            if (gui == null) {
                evt.setCancelled(true);
                return;
            }
            gui.handleClick(evt);
        }

        @EventHandler(priority = EventPriority.LOWEST)
        public void onInventoryDrag(InventoryDragEvent evt) {
            // Drags are always cancelled, because they could place or move items without going
            // through handleClick.
            if (!(evt.getInventory().getHolder() instanceof ClaimInterface)) {
                return;
            }
            evt.setCancelled(true);
        }

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent evt) {
            if (!(evt.getInventory().getHolder() instanceof ClaimInterface)) {
                return;
            }
            if (!(evt.getPlayer() instanceof Player)) {
                return;
            }
            Player player = (Player) evt.getPlayer();
            UUID uuid = player.getUniqueId();
            ClaimInterface gui = ACTIVE_GUIS.get(uuid);
            if (gui == null) {
                return;
            }
            ClaimInterface holder = (ClaimInterface) evt.getInventory().getHolder();
            // Ignores the close of an older view that a newer view for the same player replaced.
            // Otherwise that close would remove the newer view's entry.
            if (!holder.getSerial().equals(gui.getSerial())) {
                return;
            }
            // The entry is removed before handleClose runs, so a following quit event finds
            // nothing and cannot log a second time.
            ACTIVE_GUIS.remove(uuid);
            gui.handleClose(false);
        }

        @EventHandler
        public void onPlayerQuit(PlayerQuitEvent evt) {
            // remove both clears the entry and returns it. handleClose then runs with quit=true,
            // so no menu reopen is scheduled for the departed player.
            ClaimInterface gui = ACTIVE_GUIS.remove(evt.getPlayer().getUniqueId());
            if (gui != null) {
                gui.handleClose(true);
            }
        }
    }
}
