/*
 * Shows an online player's 27-slot ender chest to another player as a mirrored window. The
 * constructor copies the target's ender chest into the window, registers the shared listener,
 * stores the instance under the viewer's UUID and starts a 5-tick timer on the target's entity
 * scheduler that copies the ender chest into the window again. A click or drag by a viewer with
 * si.edit restarts that timer and queues a copy of all 27 window slots back to the target on the
 * target's entity scheduler. When the target quits, every viewer is closed and, 10 ticks later,
 * reopened on the offline ender chest view.
 */
package com.caldato.seekinventory.gui;

import com.caldato.seekinventory.SeekInventory;
import com.caldato.seekinventory.util.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.other.IRandom;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

/**
 * 在线玩家末影箱界面
 * <p>
 * 实现 InventoryHolder 以便用 instanceof 识别本界面。
 * 首个实例创建时注册一次全局监听器；cleanup() 取消所有同步任务并清理映射。</p>
 */
public class OnlineEndInterface implements InventoryHolder {
    /**
     * Keyed by viewer UUID; a second view by the same viewer replaces the entry, and the close
     * handler checks serials so the newer one is kept.
     */
    private static final Map<UUID, OnlineEndInterface> ACTIVE_GUIS = new ConcurrentHashMap<>();
    private static boolean registered = false;

    private final SeekInventory plugin;
    /**
     * Random tag per instance, compared on close against the mapped instance for the same viewer.
     */
    private final String serial;
    private final Inventory inventory;
    private final Player viewer;
    private final Player target;

    private IScheduler.Task syncTask;

    /**
     * 注册事件监听器
     *
     * @param plugin 插件实例，用于注册监听器
     */
    public static synchronized void registerListener(Plugin plugin) {
        if (!registered) {
            Bukkit.getPluginManager().registerEvents(new GUIListener(), plugin);
            registered = true;
        }
    }

    /**
     * 插件卸载时清理所有 GUI
     */
    public static synchronized void cleanup() {
        for (OnlineEndInterface gui : ACTIVE_GUIS.values()) {
            gui.stopSyncTask();
        }
        ACTIVE_GUIS.clear();
        registered = false;
    }

    /**
     * 创建在线末影箱界面
     *
     * @param viewer 查看者
     * @param target 目标玩家
     * @param plugin 插件实例
     */
    public OnlineEndInterface(Player viewer, Player target, SeekInventory plugin) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.target = target;
        this.serial = IRandom.createRandomString(8);

        // 创建27格末影箱界面
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", target.getName());
        String title = plugin.getLanguageManager().getMessage("gui.online-enderchest-title", placeholders);
        // 27 slots match the ender chest, so window slot i maps directly to ender chest slot i;
        // this instance is the holder, which lets the listener recognise the window.
        this.inventory = Bukkit.createInventory(this, 27, IString.color(title));

        // 初始同步
        syncEnderChestFromPlayer();

        //注册事件监听器并保存 UUID 映射
        registerListener(plugin);
        // A view this one replaces can no longer be found on close, so its timer stops here.
        OnlineEndInterface replaced = ACTIVE_GUIS.put(viewer.getUniqueId(), this);
        if (replaced != null) replaced.stopSyncTask();

        //启动周期同步任务
        startSyncTask();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * 从玩家在线数据同步到GUI
     */
    private void syncEnderChestFromPlayer() {
        // Cleared first so a slot emptied in the ender chest also empties in the window; empty
        // stacks are then skipped.
        inventory.clear();
        for (int i = 0; i < 27; i++) {
            ItemStack itemStack = target.getEnderChest().getItem(i);
            if (!IItem.isEmpty(itemStack)) {
                inventory.setItem(i, itemStack);
            }
        }
    }

    /**
     * 从GUI同步到玩家在线数据
     * <p>
     * 由 {@link #handleClick} 通过 {@link IScheduler#runAtEntity runAtEntity(target)} 在目标玩家的实体调度器上调用。
     */
    private void syncEnderChestToPlayer() {
        for (int i = 0; i < 27; i++) {
            // Copies every slot, empty ones included, so removing an item in the window removes it
            // from the ender chest; the whole chest is overwritten, with no diff.
            target.getEnderChest().setItem(i, inventory.getItem(i));
        }
    }

    /**
     * 启动同步任务
     * <p>
     * 每 5 tick 在目标玩家的实体调度器上轮询一次目标玩家的末影箱。
     */
    private void startSyncTask() {
        // The first run and the period are both 5 ticks, on the target's entity scheduler where
        // the write-back runs too.
        syncTask = IScheduler.runAtEntityTimer(
                plugin,
                target,
                task -> syncEnderChestFromPlayer(),
                5L,
                5L
        );
    }

    /**
     * 停止同步任务
     */
    private void stopSyncTask() {
        if (syncTask != null) {
            syncTask.cancel();
            syncTask = null;
        }
    }

    /**
     * 处理点击事件
     *
     * @param evt 点击事件
     */
    private void handleClick(InventoryClickEvent evt) {
        // 权限检查
        if (!viewer.hasPermission("si.edit")) {
            // For a viewer without permission, every click that reaches here is cancelled and
            // sends a message, whether it lands in the window or the viewer's own inventory.
            evt.setCancelled(true);
            viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("gui.no-edit-permission")));
            return;
        }

        // 停止同步任务
        stopSyncTask();

        // 在目标玩家的实体调度器上写回末影箱
        IScheduler.runAtEntity(plugin, target, this::syncEnderChestToPlayer);

        // 重启同步任务
        startSyncTask();
    }

    /**
     * 处理拖动事件：只看拖到界面内的拖动；无编辑权限时整体取消，否则像点击一样写回末影箱。
     *
     * @param evt 拖动事件
     */
    private void handleDrag(InventoryDragEvent evt) {
        if (evt.getRawSlots().stream().noneMatch(raw -> raw < 27)) return;
        if (!viewer.hasPermission("si.edit")) {
            evt.setCancelled(true);
            return;
        }
        stopSyncTask();
        IScheduler.runAtEntity(plugin, target, this::syncEnderChestToPlayer);
        startSyncTask();
    }

    /**
     * 处理关闭事件
     *
     * @param evt 关闭事件
     */
    private void handleClose(InventoryCloseEvent evt) {
        // 停止同步任务
        stopSyncTask();
    }

    /**
     * 处理目标玩家下线事件
     *
     * @param evt 退出事件
     */
    private void handlePlayerQuit(PlayerQuitEvent evt) {
        // 在查看者的实体调度器上关闭界面并发送提示
        Tasks.atEntityNow(plugin, viewer, () -> {
            viewer.closeInventory();
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", target.getName());
            viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("gui.target-offline-end", placeholders)));
        });

        // 延迟打开离线末影箱界面替代（查看者已下线则跳过）
        IScheduler.runAtEntityLater(plugin, viewer, () -> {
            if (!viewer.isOnline()) return;
            // The offline player is looked up by the target's name, not by UUID.
            OfflineEndInterface offlineGui = new OfflineEndInterface(viewer, Bukkit.getOfflinePlayer(target.getName()), plugin);
            offlineGui.open();
        }, 10L);
    }

    /**
     * 获取GUI的唯一标识符
     *
     * @return 随机序列号字符串
     */
    public String getSerial() {
        return serial;
    }

    /**
     * 获取目标玩家
     *
     * @return 目标玩家
     */
    public Player getTarget() {
        return target;
    }

    /**
     * 事件监听器内部类
     * <p>
     * 全局只注册一次；界面映射的键为查看者 UUID。</p>
     */
    private static class GUIListener implements Listener {

        /**
         * 监听点击事件
         *
         * @param evt 点击事件
         */
        @EventHandler(priority = EventPriority.LOWEST)
        private void onInventoryClick(InventoryClickEvent evt) {
            // 检查是否为玩家
            if (!(evt.getWhoClicked() instanceof Player)) return;

            // 检查是否点在外边（点在外边时raw slot为-999）
            if (evt.getRawSlot() == -999) return;

            // 检查是否为本插件的GUI
            if (!(evt.getInventory().getHolder() instanceof OnlineEndInterface)) return;

            Player player = (Player) evt.getWhoClicked();
            OnlineEndInterface gui = ACTIVE_GUIS.get(player.getUniqueId());

            // With no registered instance the click is neither handled nor cancelled.
            if (gui != null) {
                gui.handleClick(evt);
            }
        }

        /**
         * 监听拖动事件
         *
         * @param evt 拖动事件
         */
        @EventHandler(priority = EventPriority.LOWEST)
        private void onInventoryDrag(InventoryDragEvent evt) {
            if (!(evt.getInventory().getHolder() instanceof OnlineEndInterface)) return;
            OnlineEndInterface gui = ACTIVE_GUIS.get(evt.getWhoClicked().getUniqueId());
            if (gui != null) {
                gui.handleDrag(evt);
            }
        }

        /**
         * 监听关闭事件
         *
         * @param evt 关闭事件
         */
        @EventHandler
        private void onInventoryClose(InventoryCloseEvent evt) {
            // 检查是否为本插件的GUI
            if (!(evt.getInventory().getHolder() instanceof OnlineEndInterface)) return;

            // 检查是否为玩家
            if (!(evt.getPlayer() instanceof Player)) return;

            Player player = (Player) evt.getPlayer();
            UUID uuid = player.getUniqueId();
            OnlineEndInterface gui = ACTIVE_GUIS.get(uuid);

            if (gui != null) {
                // 检查序列号是否匹配
                OnlineEndInterface holder = (OnlineEndInterface) evt.getInventory().getHolder();
                // A mismatched serial means this window was replaced by a newer view for the same
                // viewer, whose entry and timer stay in place.
                if (holder.getSerial().equals(gui.getSerial())) {
                    ACTIVE_GUIS.remove(uuid);
                    // Only the timer stops; no final write happens on close, so the ender chest
                    // keeps whatever the last click's copy wrote.
                    gui.handleClose(evt);
                }
            }
        }

        /**
         * 监听玩家下线事件
         *
         * @param evt 退出事件
         */
        @EventHandler
        private void onPlayerQuit(PlayerQuitEvent evt) {
            String quitName = evt.getPlayer().getName();

            // 找到以下线玩家为目标的GUI并处理
            for (OnlineEndInterface gui : ACTIVE_GUIS.values()) {
                // Views are matched by the target's name, and every match is handled.
                if (gui.getTarget().getName().equals(quitName)) {
                    gui.handlePlayerQuit(evt);
                }
            }
        }
    }
}
