/*
 * Shows another player a live, editable 45-slot copy of an online player's inventory. The
 * constructor builds the view, fills it from the target, stores it under the viewer's UUID in a
 * shared static map and starts a task that re-reads the target every 5 ticks. One shared listener
 * uses that map to send click, drag, close and quit events to the right view. A permitted click
 * or drag writes the view back into the target's inventory. Closing drops the view and stops its
 * task, and the target quitting closes each view of them and opens an offline view shortly after.
 */
package com.caldato.seekinventory.gui;

import com.caldato.seekinventory.SeekInventory;
import com.caldato.seekinventory.util.Tasks;

import java.util.HashMap;
import java.util.List;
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
import pers.tany.yukinoaapi.realizationpart.item.GlassPaneUtil;

public class OnlineInterface implements InventoryHolder {
    /**
     * Keyed by viewer UUID, so each viewer has at most one tracked view, and a newer view for the
     * same viewer replaces the older entry.
     */
    private static final Map<UUID, OnlineInterface> ACTIVE_GUIS = new ConcurrentHashMap<>();
    /**
     * Keeps the single listener from being registered twice; cleanup resets it so a later
     * registerListener call registers again.
     */
    private static boolean registered = false;
    
    public static synchronized void registerListener(Plugin plugin) {
        if (!registered) {
            Bukkit.getPluginManager().registerEvents(new GUIListener(), plugin);
            registered = true;
        }
    }
    
    public static synchronized void cleanup() {
        // Each view's repeating task is cancelled before the map is cleared, because clearing
        // alone would leave those timers running.
        for (OnlineInterface gui : ACTIVE_GUIS.values()) {
            gui.stopSyncTask();
        }
        ACTIVE_GUIS.clear();
        registered = false;
    }

    private final SeekInventory plugin;
    private final String serial;
    private final Inventory inventory;
    private final Player viewer;
    private final Player target;
    private IScheduler.Task syncTask;
    private ItemStack placeholderItem;

    public OnlineInterface(Player viewer, Player target, SeekInventory plugin) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.target = target;
        // The random serial lets the close handler tell this view apart from a newer view held by
        // the same viewer.
        this.serial = IRandom.createRandomString(8);
        
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", target.getName());
        String title = plugin.getLanguageManager().getMessage("gui.online-inventory-title", placeholders);
        // Five rows of 9: slots 0-40 mirror the target's 41 slots and slots 41-44 hold locked
        // placeholders.
        this.inventory = Bukkit.createInventory(this, 45, IString.color(title));
        
        // The placeholder must exist before the first sync, which puts it into slots 41-44.
        createPlaceholderItem();
        syncInventoryFromPlayer();
        registerListener(plugin);
        // The view is registered before its task starts, so a click can already find it in the
        // map. A view it replaces can no longer be found on close, so that view's task stops here.
        OnlineInterface replaced = ACTIVE_GUIS.put(viewer.getUniqueId(), this);
        if (replaced != null) replaced.stopSyncTask();
        startSyncTask();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    private void createPlaceholderItem() {
        String displayName = plugin.getLanguageManager().getMessage("gui.placeholder-name");
        List<String> loreList = plugin.getLanguageManager().getMessageList("gui.placeholder-lore");
        
        placeholderItem = GlassPaneUtil.getGlassPane(1)
            .setDisplayName(displayName)
            .setLore(loreList)
            .getItemStack();
    }

    private void syncInventoryFromPlayer() {
        // Clearing first matters because empty target slots are skipped below, and stale items
        // would otherwise stay in the view.
        inventory.clear();
        
        for (int i = 0; i < 41; i++) {
            ItemStack itemStack = getPlayerSlot(i);
            if (!IItem.isEmpty(itemStack)) {
                inventory.setItem(i, itemStack);
            }
        }
        
        // Slots 41-44 are unused and filled with locked placeholders
        for (int i = 41; i < 45; i++) {
            inventory.setItem(i, placeholderItem);
        }
    }

    private void syncInventoryToPlayer() {
        // Every slot 0-40 is written, including empty ones, so emptying a view slot also empties
        // the target's matching slot.
        for (int i = 0; i < 41; i++) {
            setPlayerSlot(i, inventory.getItem(i));
        }
    }

    // Armour slots 36-39 are shown in reverse order, so the helmet comes first
    private ItemStack getPlayerSlot(int index) {
        // Any exception returns null, which the caller treats as an empty slot.
        try {
            if (index == 36) return target.getInventory().getItem(39);
            if (index == 37) return target.getInventory().getItem(38);
            if (index == 38) return target.getInventory().getItem(37);
            if (index == 39) return target.getInventory().getItem(36);
            return target.getInventory().getItem(index);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the same armour mapping as getPlayerSlot, so view slot 36 writes target slot 39. An
     * exception is swallowed and leaves that target slot unchanged.
     */
    private void setPlayerSlot(int index, ItemStack itemStack) {
        try {
            if (index == 36) {
                target.getInventory().setItem(39, itemStack);
            } else if (index == 37) {
                target.getInventory().setItem(38, itemStack);
            } else if (index == 38) {
                target.getInventory().setItem(37, itemStack);
            } else if (index == 39) {
                target.getInventory().setItem(36, itemStack);
            } else {
                target.getInventory().setItem(index, itemStack);
            }
        } catch (Exception e) {
        }
    }

    private void startSyncTask() {
        // Runs first after 5 ticks and then every 5 ticks, each time rebuilding the whole view
        // from the target, on the target's entity scheduler where the write-back runs too.
        syncTask = IScheduler.runAtEntityTimer(plugin, target, task -> syncInventoryFromPlayer(), 5L, 5L);
    }

    private void stopSyncTask() {
        // The null check makes repeated stops harmless, since both close handling and cleanup call
        // this.
        if (syncTask != null) {
            syncTask.cancel();
            syncTask = null;
        }
    }

    private void handleClick(InventoryClickEvent evt) {
        // Raw slots count the top inventory first, so 41-44 are the placeholder slots of this view
        // and never the viewer's own inventory.
        if (evt.getRawSlot() >= 41 && evt.getRawSlot() <= 44) {
            evt.setCancelled(true);
            viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("gui.placeholder-click-blocked")));
            return;
        }
        
        // Without si.edit the viewer can still watch the live view, but every click outside the
        // placeholders is cancelled.
        if (!viewer.hasPermission("si.edit")) {
            evt.setCancelled(true);
            viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("gui.no-edit-permission")));
            return;
        }
        
        // The re-read timer is paused while the write-back is queued on the target's scheduler,
        // then restarted with a fresh 5-tick delay.
        stopSyncTask();
        IScheduler.runAtEntity(plugin, target, this::syncInventoryToPlayer);
        startSyncTask();
    }

    /**
     * Held to the click rules: a drag over a placeholder, or over any view slot without si.edit,
     * is cancelled whole; any other drag into the view is written back as after a click.
     */
    private void handleDrag(InventoryDragEvent evt) {
        if (evt.getRawSlots().stream().noneMatch(raw -> raw < 45)) return;
        if (!viewer.hasPermission("si.edit") || evt.getRawSlots().stream().anyMatch(raw -> raw >= 41 && raw < 45)) {
            evt.setCancelled(true);
            return;
        }
        stopSyncTask();
        IScheduler.runAtEntity(plugin, target, this::syncInventoryToPlayer);
        startSyncTask();
    }

    private void handleClose(InventoryCloseEvent evt) {
        stopSyncTask();
    }

    private void handlePlayerQuit(PlayerQuitEvent evt) {
        // Closing and notifying run on the viewer's scheduler right away, so the live view is gone
        // before the offline view opens.
        Tasks.atEntityNow(plugin, viewer, () -> {
            viewer.closeInventory();
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", target.getName());
            viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("gui.target-offline", placeholders)));
        });
        
        // After 10 ticks, and only if the viewer is still online, an offline view of the target is
        // opened, looked up by name.
        IScheduler.runAtEntityLater(plugin, viewer, () -> {
            if (!viewer.isOnline()) return;
            OfflineInterface offlineInterface = new OfflineInterface(viewer, Bukkit.getOfflinePlayer(target.getName()), plugin);
            offlineInterface.open();
        }, 10L);
    }

    public String getSerial() {
        return serial;
    }

    public Player getTarget() {
        return target;
    }

    private static class GUIListener implements Listener {
        @EventHandler(priority = EventPriority.LOWEST)
        private void onInventoryClick(InventoryClickEvent evt) {
            if (!(evt.getWhoClicked() instanceof Player)) return;
            // -999 is the raw slot Bukkit reports for clicks outside the window, and those are
            // ignored here.
            if (evt.getRawSlot() == -999) return;
            if (!(evt.getInventory().getHolder() instanceof OnlineInterface)) return;
            
            Player player = (Player) evt.getWhoClicked();
            // The view is found by the clicker's UUID, so only a viewer with a tracked view gets
            // click handling.
            OnlineInterface gui = ACTIVE_GUIS.get(player.getUniqueId());
            if (gui != null) {
                gui.handleClick(evt);
            }
        }

        @EventHandler(priority = EventPriority.LOWEST)
        private void onInventoryDrag(InventoryDragEvent evt) {
            if (!(evt.getInventory().getHolder() instanceof OnlineInterface)) return;
            OnlineInterface gui = ACTIVE_GUIS.get(evt.getWhoClicked().getUniqueId());
            if (gui != null) {
                gui.handleDrag(evt);
            }
        }

        @EventHandler
        private void onInventoryClose(InventoryCloseEvent evt) {
            if (!(evt.getInventory().getHolder() instanceof OnlineInterface)) return;
            if (!(evt.getPlayer() instanceof Player)) return;
            
            Player player = (Player) evt.getPlayer();
            UUID uuid = player.getUniqueId();
            OnlineInterface gui = ACTIVE_GUIS.get(uuid);
            
            if (gui != null) {
                OnlineInterface holder = (OnlineInterface) evt.getInventory().getHolder();
                // Only when the closed inventory is the view currently tracked for this viewer is
                // the entry removed and its task stopped. Closing an older, replaced view leaves
                // the newer one in place.
                if (holder.getSerial().equals(gui.getSerial())) {
                    ACTIVE_GUIS.remove(uuid);
                    gui.handleClose(evt);
                }
            }
        }

        @EventHandler
        private void onPlayerQuit(PlayerQuitEvent evt) {
            String quitName = evt.getPlayer().getName();
            // Views are matched by target name, and every view of the quitting player is handled.
            for (OnlineInterface gui : ACTIVE_GUIS.values()) {
                if (gui.getTarget().getName().equals(quitName)) {
                    gui.handlePlayerQuit(evt);
                }
            }
        }
    }
}
