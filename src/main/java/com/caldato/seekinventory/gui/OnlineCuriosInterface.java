/*
 * Opens a 54-slot view of an online player's curio slots for another player, showing 45 slots per
 * page with a navigation bar in the bottom row. The constructor reads the slots, renders them,
 * registers the shared listener, stores the instance under the viewer's UUID and starts a timer on
 * the target's entity scheduler. Every 10 ticks that timer re-reads and re-renders, unless a write
 * is pending. Clicks and drags on real slots queue one deferred write, which compares each visible
 * slot with the snapshot taken at render time and sends only changed items to CuriosHandler.
 * Closing the view flushes a pending write, and the target quitting closes every view of them.
 */
package com.caldato.seekinventory.gui;

import com.caldato.seekinventory.SeekInventory;
import com.caldato.seekinventory.curios.CuriosHandler;
import com.caldato.seekinventory.util.Tasks;
import com.caldato.seekinventory.util.VersionCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

import pers.tany.yukinoaapi.interfacepart.other.IRandom;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;
import pers.tany.yukinoaapi.realizationpart.builder.ItemBuilder;
import pers.tany.yukinoaapi.realizationpart.item.GlassPaneUtil;

/**
 * 在线玩家的饰品背包界面（读写）。
 * <p>
 * 槽位实时来自 {@link CuriosHandler#getCurioSlots(Player)}：有多少槽位就显示多少个，
 * 并直接显示该槽位的真实饰品（可拖入/取出）。槽位多于一页时用前后翻页浏览。
 * 写回前比对渲染快照，不同才写。
 * </p>
 */
public class OnlineCuriosInterface implements InventoryHolder {
    /**
     * Keyed by viewer UUID, so opening a second view for the same viewer replaces the entry; the
     * close handler compares serials so that an older window closing does not remove the newer
     * entry.
     */
    private static final Map<UUID, OnlineCuriosInterface> ACTIVE_GUIS = new ConcurrentHashMap<>();
    /**
     * Prevents the shared listener from being registered twice; cleanup resets it so a later call
     * registers again.
     */
    private static boolean registered = false;

    /**
     * The top five rows hold curio slots; raw slots 45 to 53 form the navigation bar, with prev at
     * 45, info at 49 and next at 53.
     */
    private static final int SLOTS_PER_PAGE = 45;
    private static final long SYNC_INTERVAL = 10L;     // 刷新检查间隔（tick）

    private final SeekInventory plugin;
    /**
     * Random tag per instance, used on close to tell this instance apart from a newer one stored
     * under the same viewer UUID.
     */
    private final String serial;
    private final Inventory inventory;
    private final Player viewer;
    private final Player target;

    private List<CuriosHandler.CurioSlot> slots = Collections.emptyList();
    /**
     * Clones of the items placed in slots 0 to 44 at the last render, null where empty or where
     * the page has no curio slot; writeBack diffs the window against this.
     */
    private final ItemStack[] rendered = new ItemStack[SLOTS_PER_PAGE];
    private int currentPage;
    private int totalPages = 1;
    /**
     * Set from scheduleWrite until the deferred write runs; while it is set, the sync timer skips
     * refresh so it cannot overwrite an edit that has not been saved.
     */
    private boolean writePending;
    private IScheduler.Task syncTask;

    public static synchronized void registerListener(Plugin plugin) {
        if (!registered) {
            Bukkit.getPluginManager().registerEvents(new GUIListener(), plugin);
            registered = true;
        }
    }

    /**
     * Stops every timer before emptying the map; any later click or drag on a window of this type
     * then finds no instance and is cancelled by the listener.
     */
    public static synchronized void cleanup() {
        for (OnlineCuriosInterface gui : ACTIVE_GUIS.values()) gui.stopSyncTask();
        ACTIVE_GUIS.clear();
        registered = false;
    }

    public OnlineCuriosInterface(Player viewer, Player target, SeekInventory plugin) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.target = target;
        this.serial = IRandom.createRandomString(8);

        Map<String, String> ph = new HashMap<>();
        ph.put("player", target.getName());
        this.inventory = Bukkit.createInventory(this, 54,
                IString.color(plugin.getLanguageManager().getMessage("gui.online-curios-title", ph)));

        // This read is not wrapped the way the one in refresh is, so an IllegalStateException here
        // reaches the constructor's caller.
        this.slots = CuriosHandler.getCurioSlots(target);
        render();

        registerListener(plugin);
        // Stored before the timer starts, so the event handlers can already find this instance. A
        // view it replaces can no longer be found on close, so that view's timer stops here.
        OnlineCuriosInterface replaced = ACTIVE_GUIS.put(viewer.getUniqueId(), this);
        if (replaced != null) replaced.stopSyncTask();

        startSyncTask();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    // ========== 槽位数据与渲染 ==========

    /** 重新读取槽位与物品并重新渲染。 */
    private void refresh() {
        // When the target is offline nothing is re-read; the quit handler closes the view instead.
        if (!target.isOnline()) return;
        List<CuriosHandler.CurioSlot> fresh;
        try {
            fresh = CuriosHandler.getCurioSlots(target);
        } catch (IllegalStateException e) {
            // 读不到饰品数据：向查看者报错并关闭界面
            plugin.sendError(e.getMessage());
            viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("gui.curios-read-failed")));
            // Closing fires the close listener, which removes the map entry and cancels the timer.
            viewer.closeInventory();
            return;
        }
        slots = fresh;
        render();
    }

    private void render() {
        // Rounds up and never goes below one page: 0 slots give 1 page, 45 give 1, 46 give 2.
        totalPages = Math.max(1, (int) Math.ceil(slots.size() / (double) SLOTS_PER_PAGE));
        // Pulls the page back into range after the slot count shrinks; on page index 2 with only
        // 50 slots left, the view moves to index 1.
        currentPage = Math.max(0, Math.min(currentPage, totalPages - 1));

        ItemStack noSlot = GlassPaneUtil.getGlassPane(7) // 灰色 = 当前页无对应槽位
                .setDisplayName(msg("gui.curios-no-slot")).getItemStack();
        int start = currentPage * SLOTS_PER_PAGE;
        for (int i = 0; i < SLOTS_PER_PAGE; i++) {
            int index = start + i;
            if (index < slots.size()) {
                ItemStack item = slots.get(index).getItem();
                inventory.setItem(i, item);
                // A clone, so later changes to the stack in the window do not alter the snapshot.
                rendered[i] = item == null ? null : item.clone();
            } else {
                inventory.setItem(i, noSlot);
                rendered[i] = null;
            }
        }

        ItemStack barFiller = GlassPaneUtil.getGlassPane(15).setDisplayName("§r").getItemStack();
        // The whole bar is refilled first, so a prev or next pane from the previous page
        // disappears when that direction no longer exists.
        for (int i = SLOTS_PER_PAGE; i < 54; i++) inventory.setItem(i, barFiller);

        if (currentPage > 0) {
            inventory.setItem(45, GlassPaneUtil.getGlassPane(11) // 蓝 = 上一页
                    .setDisplayName(msg("claim.prev-page")).getItemStack());
        }
        if (currentPage < totalPages - 1) {
            inventory.setItem(53, GlassPaneUtil.getGlassPane(14) // 红 = 下一页
                    .setDisplayName(msg("claim.next-page")).getItemStack());
        }

        inventory.setItem(49, buildInfoItem());
    }

    private ItemStack buildInfoItem() {
        Map<String, String> ph = new HashMap<>();
        ph.put("player", target.getName());
        ph.put("count", String.valueOf(slots.size()));
        ph.put("page", String.valueOf(currentPage + 1));
        ph.put("total", String.valueOf(totalPages));

        List<String> lore = new ArrayList<>();
        lore.add(msg("gui.curios-info-count", ph));

        // 列出当前页的槽位编号范围与对应类型
        int start = currentPage * SLOTS_PER_PAGE;
        int end = Math.min(start + SLOTS_PER_PAGE, slots.size());
        int runStart = start;
        // Runs one step past the last slot so the final run is emitted at i == end, where the i ==
        // end test short-circuits before get(i). On page 1 with identifiers ring, ring, necklace,
        // the lines are 1-2 ring and 3 necklace; with no slots, no range is added.
        for (int i = start; i <= end; i++) {
            boolean boundary = i == end || !slots.get(i).getIdentifier()
                    .equals(slots.get(runStart).getIdentifier());
            if (boundary) {
                if (runStart < end) {
                    Map<String, String> range = new HashMap<>();
                    int from = runStart - start + 1;
                    int to = i - start;
                    range.put("range", from == to ? String.valueOf(from) : from + "-" + to);
                    range.put("type", slots.get(runStart).getIdentifier());
                    lore.add(msg("gui.curios-info-range", range));
                }
                runStart = i;
            }
        }

        lore.add("");
        // Same condition that handleClick and handleDrag enforce, so the lore matches what the
        // viewer can actually do.
        boolean canEdit = viewer.hasPermission("si.edit") && CuriosHandler.isEditSupported();
        lore.addAll(plugin.getLanguageManager()
                .getMessageList(canEdit ? "gui.curios-info-edit" : "gui.curios-info-readonly"));

        return new ItemBuilder(VersionCompat.TOTEM)
                .setDisplayName(msg("gui.curios-info-name", ph))
                .setLore(lore).getItemStack();
    }

    // ========== 同步任务 ==========

    private void startSyncTask() {
        // Uses the target's entity scheduler, the same one the write uses; the first run comes
        // after 10 ticks and then every 10 ticks.
        syncTask = IScheduler.runAtEntityTimer(plugin, target, task -> {
            if (!writePending) refresh();
        }, SYNC_INTERVAL, SYNC_INTERVAL);
    }

    private void stopSyncTask() {
        if (syncTask != null) {
            syncTask.cancel();
            syncTask = null;
        }
    }

    // ========== 写回 ==========

    private void scheduleWrite() {
        // Several clicks before the write runs share one write; the flag also pauses the sync
        // timer until then.
        if (writePending) return;
        writePending = true;
        IScheduler.runAtEntity(plugin, target, new Runnable() {
            @Override
            public void run() {
                // Cleared before writeBack, so even if writeBack throws an exception other than
                // IllegalStateException the timer can resume refreshing.
                writePending = false;
                if (!target.isOnline()) return;
                writeBack();
                // Re-reads the target afterwards, so the window and snapshot show what was
                // actually stored.
                refresh();
            }
        });
    }

    /**
     * 仅写回相对渲染快照发生变化的槽位。
     * 当前页"无对应槽位"的区域永不写回。
     */
    private void writeBack() {
        int start = currentPage * SLOTS_PER_PAGE;
        for (int i = 0; i < SLOTS_PER_PAGE; i++) {
            int index = start + i;
            // Stops at the slot count, so filler panes on a partial last page are never sent.
            if (index >= slots.size()) break;
            ItemStack now = inventory.getItem(i);
            // Unchanged slots are skipped, so a slot changed on the target in the meantime is not
            // overwritten with an old copy.
            if (sameItem(now, rendered[i])) continue;
            CuriosHandler.CurioSlot slot = slots.get(index);
            try {
                CuriosHandler.setCurio(target, slot.getIdentifier(), slot.getIndex(),
                        isEmpty(now) ? null : now);
                // The snapshot advances only after a successful set; a failure is reported to the
                // console and the viewer, and the loop moves on to the next slot.
                rendered[i] = isEmpty(now) ? null : now.clone();
            } catch (IllegalStateException e) {
                plugin.sendError(e.getMessage());
                viewer.sendMessage(IString.color(msg("gui.curios-write-failed")));
            }
        }
    }

    private static boolean isEmpty(ItemStack item) {
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0;
    }

    private static boolean sameItem(ItemStack a, ItemStack b) {
        // Two empty stacks match whatever their types are, and an empty stack never matches a
        // non-empty one.
        if (isEmpty(a) || isEmpty(b)) return isEmpty(a) && isEmpty(b);
        // isSimilar ignores the amount, so it is compared separately: 16 and 32 of the same item
        // differ.
        return a.getAmount() == b.getAmount() && a.isSimilar(b);
    }

    // ========== 事件处理 ==========

    private void handleClick(InventoryClickEvent evt) {
        int raw = evt.getRawSlot();
        // Raw slots 0 to 53 are this window; higher raw slots are the viewer's own inventory.
        boolean inTop = raw >= 0 && raw < 54;

        // 底部导航栏只允许点击翻页
        if (inTop && raw >= SLOTS_PER_PAGE) {
            evt.setCancelled(true);
            // A button works only when its page exists; on page 1, clicking slot 45 just cancels.
            if (raw == 45 && currentPage > 0) {
                currentPage--;
                render();
            } else if (raw == 53 && currentPage < totalPages - 1) {
                currentPage++;
                render();
            }
            return;
        }

        boolean canEdit = viewer.hasPermission("si.edit") && CuriosHandler.isEditSupported();
        // Without edit rights even clicks in the viewer's own inventory are cancelled, but only
        // clicks in the window send a message.
        if (!canEdit) {
            evt.setCancelled(true);
            if (inTop) viewer.sendMessage(IString.color(msg("gui.no-edit-permission")));
            return;
        }

        // 收集到光标，以及点击顶部"当前页无对应槽位"的格子，一律取消
        if (evt.getAction() != InventoryAction.COLLECT_TO_CURSOR
                && (!inTop || currentPage * SLOTS_PER_PAGE + raw < slots.size())) {
            // A click in the viewer's own inventory needs a write only when it shift-moves an item
            // into the window.
            if (inTop || evt.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                scheduleWrite();
            }
        } else {
            evt.setCancelled(true);
        }
    }

    private void handleDrag(InventoryDragEvent evt) {
        boolean touchesTop = false;
        for (int raw : evt.getRawSlots()) {
            if (raw >= 54) continue;
            touchesTop = true;
            // A single bad slot cancels the whole drag, whether it is in the bar, on a filler
            // pane, or the viewer lacks edit rights.
            if (raw >= SLOTS_PER_PAGE || currentPage * SLOTS_PER_PAGE + raw >= slots.size()
                    || !viewer.hasPermission("si.edit") || !CuriosHandler.isEditSupported()) {
                evt.setCancelled(true);
                return;
            }
        }
        // A drag only within the viewer's own inventory queues no write.
        if (touchesTop) scheduleWrite();
    }

    private void handleTargetQuit() {
        // Closing on the viewer's entity scheduler fires the close listener, which removes this
        // view's entry and stops its timer.
        Tasks.atEntityNow(plugin, viewer, () -> {
            Map<String, String> ph = new HashMap<>();
            ph.put("player", target.getName());
            viewer.sendMessage(IString.color(
                    plugin.getLanguageManager().getMessage("gui.target-offline-curios", ph)));
            viewer.closeInventory();
        });
    }

    private String msg(String key) {
        return plugin.getLanguageManager().getMessage(key);
    }

    private String msg(String key, Map<String, String> ph) {
        return plugin.getLanguageManager().getMessage(key, ph);
    }

    public String getSerial() {
        return serial;
    }

    public Player getTarget() {
        return target;
    }

    private static class GUIListener implements Listener {
        @EventHandler(priority = EventPriority.LOWEST)
        public void onInventoryClick(InventoryClickEvent evt) {
            if (!(evt.getInventory().getHolder() instanceof OnlineCuriosInterface)) return;
            OnlineCuriosInterface gui = ACTIVE_GUIS.get(evt.getWhoClicked().getUniqueId());
            // A window of this type with no registered instance, as after cleanup, is locked
            // rather than left editable.
            if (gui == null) {
                evt.setCancelled(true);
                return;
            }
            gui.handleClick(evt);
        }

        @EventHandler(priority = EventPriority.LOWEST)
        public void onInventoryDrag(InventoryDragEvent evt) {
            if (!(evt.getInventory().getHolder() instanceof OnlineCuriosInterface)) return;
            OnlineCuriosInterface gui = ACTIVE_GUIS.get(evt.getWhoClicked().getUniqueId());
            if (gui == null) {
                evt.setCancelled(true);
                return;
            }
            gui.handleDrag(evt);
        }

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent evt) {
            if (!(evt.getInventory().getHolder() instanceof OnlineCuriosInterface)) return;
            UUID uuid = evt.getPlayer().getUniqueId();
            OnlineCuriosInterface gui = ACTIVE_GUIS.get(uuid);
            OnlineCuriosInterface holder = (OnlineCuriosInterface) evt.getInventory().getHolder();
            // A serial mismatch means this window was replaced by a newer view for the same
            // viewer, which keeps its entry and timer.
            if (gui == null || !holder.getSerial().equals(gui.getSerial())) return;

            ACTIVE_GUIS.remove(uuid);
            gui.stopSyncTask();
            // Writes at once so an edit made just before closing is kept; the queued task still
            // runs later, but for slots set here the updated snapshot makes its diff find no
            // change.
            if (gui.writePending && gui.target.isOnline()) {
                gui.writePending = false;
                gui.writeBack();
            }
        }

        @EventHandler
        public void onPlayerQuit(PlayerQuitEvent evt) {
            UUID quitter = evt.getPlayer().getUniqueId();

            // 被查看者下线：通知所有正在查看其饰品的查看者
            for (OnlineCuriosInterface gui : new ArrayList<>(ACTIVE_GUIS.values())) {
                if (gui.getTarget().getUniqueId().equals(quitter)) {
                    gui.handleTargetQuit();
                }
            }

            // 下线者自己的界面条目一并回收
            OnlineCuriosInterface own = ACTIVE_GUIS.remove(quitter);
            // The quitter's own view, if any, is removed and its timer stopped directly.
            if (own != null) own.stopSyncTask();
        }
    }
}
