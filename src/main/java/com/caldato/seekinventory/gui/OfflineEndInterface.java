/*
 * Shows another player the saved 27-slot ender chest of an offline player, read from the
 * EnderItems list of the player's data file. It works as OfflineInterface does: edits are kept in
 * offlineEndInv when the view closes, as the slots that differ from what was shown, and Events
 * writes them into the player's ender chest at their next join; kept edits are shown again on
 * reopening and written into the data file if the plugin is disabled first, and a view whose
 * target joins is closed. One shared listener finds each viewer's view by viewer UUID.
 */
package com.caldato.seekinventory.gui;

import com.caldato.seekinventory.SeekInventory;
import com.caldato.seekinventory.util.PlayerDataFiles;
import com.caldato.seekinventory.util.Tasks;

import de.tr7zw.nbtapi.NBTCompound;
import de.tr7zw.nbtapi.NBTCompoundList;
import de.tr7zw.nbtapi.NBTFile;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

import pers.tany.yukinoaapi.interfacepart.inventory.IInventory;
import pers.tany.yukinoaapi.interfacepart.other.IRandom;
import pers.tany.yukinoaapi.interfacepart.other.IString;

public class OfflineEndInterface implements InventoryHolder {
    /**
     * Ender chest edits waiting for each player's next join, keyed by player name: slot (0-26) to
     * item, an AIR stack for an emptied slot. Events applies and removes an entry on join.
     */
    public static final Map<String, ConcurrentHashMap<Integer, ItemStack>> offlineEndInv = new ConcurrentHashMap<>();

    /**
     * Keyed by viewer UUID; serials tell an older, replaced window from the tracked one.
     */
    private static final Map<UUID, OfflineEndInterface> ACTIVE_GUIS = new ConcurrentHashMap<>();
    private static boolean registered = false;

    public static synchronized void registerListener(Plugin plugin) {
        if (!registered) {
            Bukkit.getPluginManager().registerEvents(new GUIListener(), plugin);
            registered = true;
        }
    }

    public static synchronized void cleanup() {
        ACTIVE_GUIS.clear();
        offlineEndInv.clear();
        registered = false;
    }

    /**
     * True while any viewer has a view of this player's ender chest open.
     */
    public static boolean isEditing(UUID uuid) {
        for (OfflineEndInterface gui : ACTIVE_GUIS.values()) {
            if (gui.target.getUniqueId().equals(uuid)) return true;
        }
        return false;
    }

    /**
     * onDisable path, as OfflineInterface.saveAndCloseAll: keeps the open views' edits, closes
     * them, then writes every player's kept edits into the EnderItems of their data file.
     */
    public static void saveAndCloseAll() {
        for (UUID uuid : ACTIVE_GUIS.keySet()) {
            OfflineEndInterface gui = ACTIVE_GUIS.remove(uuid);
            if (gui == null) continue;
            gui.keepEdits();
            Tasks.atEntityNow(gui.plugin, gui.viewer, gui.viewer::closeInventory);
        }

        SeekInventory plugin = SeekInventory.getInstance();
        for (Map.Entry<String, ConcurrentHashMap<Integer, ItemStack>> entry : offlineEndInv.entrySet()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", entry.getKey());
            try {
                File file = PlayerDataFiles.file(Bukkit.getOfflinePlayer(entry.getKey()).getUniqueId());
                PlayerDataFiles.edit(file, nbtFile -> {
                    NBTCompoundList list = nbtFile.getCompoundList("EnderItems");
                    entry.getValue().forEach((slot, item) -> OfflineInterface.setListSlot(list, slot.byteValue(), item));
                    return true;
                });
                plugin.sendMessage(plugin.getLanguageManager().getMessage("offline.save-enderchest-success", placeholders));
            } catch (Exception e) {
                placeholders.put("error", String.valueOf(e));
                plugin.sendError(plugin.getLanguageManager().getMessage("offline.save-failed", placeholders));
            }
        }
        offlineEndInv.clear();
    }

    private final SeekInventory plugin;
    private final String serial;
    private final Inventory inventory;
    private final Player viewer;
    private final OfflinePlayer target;
    /**
     * Copies of the 27 slots as last shown or kept, null where empty.
     */
    private final ItemStack[] shown = new ItemStack[27];

    public OfflineEndInterface(Player viewer, OfflinePlayer target, SeekInventory plugin) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.target = target;
        this.serial = IRandom.createRandomString(8);

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", target.getName());
        String title = plugin.getLanguageManager().getMessage("gui.offline-enderchest-title", placeholders);
        this.inventory = Bukkit.createInventory(this, 27, IString.color(title));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Fills the view from the data file's EnderItems and the edits kept for the player, then opens
     * it; a missing or unreadable file is reported to the viewer and nothing opens.
     */
    public void open() {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", target.getName());
        File file = PlayerDataFiles.file(target.getUniqueId());
        if (!file.isFile()) {
            viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("offline.no-data", placeholders)));
            return;
        }
        try {
            for (NBTCompound compound : new NBTFile(file).getCompoundList("EnderItems")) {
                int slot = compound.getByte("Slot");
                if (slot >= 0 && slot < 27) {
                    inventory.setItem(slot, OfflineInterface.readItem(plugin, compound, target,
                            "offline.enderchest-item-unreadable"));
                }
            }
        } catch (Exception e) {
            placeholders.put("error", String.valueOf(e));
            viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("offline.read-failed", placeholders)));
            return;
        }
        ConcurrentHashMap<Integer, ItemStack> pending = offlineEndInv.get(target.getName());
        if (pending != null) {
            pending.forEach((slot, item) -> inventory.setItem(slot, OfflineInterface.copy(item)));
        }
        for (int i = 0; i < 27; i++) {
            shown[i] = OfflineInterface.copy(inventory.getItem(i));
        }

        registerListener(plugin);
        ACTIVE_GUIS.put(viewer.getUniqueId(), this);
        IInventory.openInventory(this, viewer);
    }

    private void keepEdits() {
        OfflineInterface.keepEdits(inventory, shown, offlineEndInv, target.getName());
    }

    private void handleClick(InventoryClickEvent evt) {
        if (!viewer.hasPermission("si.edit")) {
            evt.setCancelled(true);
            viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("gui.no-edit-permission")));
        }
    }

    /**
     * Without si.edit, a drag that touches the view is cancelled whole.
     */
    private void handleDrag(InventoryDragEvent evt) {
        if (viewer.hasPermission("si.edit")) return;
        for (int raw : evt.getRawSlots()) {
            if (raw < 27) {
                evt.setCancelled(true);
                return;
            }
        }
    }

    private void handleTargetJoin() {
        Tasks.atEntityNow(plugin, viewer, () -> {
            viewer.closeInventory();
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", target.getName());
            viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("gui.target-online", placeholders)));
        });
    }

    public String getSerial() {
        return serial;
    }

    public OfflinePlayer getTarget() {
        return target;
    }

    private static class GUIListener implements Listener {
        @EventHandler(priority = EventPriority.LOWEST)
        private void onInventoryClick(InventoryClickEvent evt) {
            if (!(evt.getWhoClicked() instanceof Player)) return;
            if (evt.getRawSlot() == -999) return;
            if (!(evt.getInventory().getHolder() instanceof OfflineEndInterface)) return;

            OfflineEndInterface gui = ACTIVE_GUIS.get(evt.getWhoClicked().getUniqueId());
            if (gui != null) {
                gui.handleClick(evt);
            }
        }

        @EventHandler(priority = EventPriority.LOWEST)
        private void onInventoryDrag(InventoryDragEvent evt) {
            if (!(evt.getInventory().getHolder() instanceof OfflineEndInterface)) return;

            OfflineEndInterface gui = ACTIVE_GUIS.get(evt.getWhoClicked().getUniqueId());
            if (gui != null) {
                gui.handleDrag(evt);
            }
        }

        @EventHandler
        private void onInventoryClose(InventoryCloseEvent evt) {
            if (!(evt.getInventory().getHolder() instanceof OfflineEndInterface)) return;

            // Kept even for a window already replaced by a newer view of the same viewer.
            OfflineEndInterface holder = (OfflineEndInterface) evt.getInventory().getHolder();
            holder.keepEdits();
            UUID uuid = evt.getPlayer().getUniqueId();
            OfflineEndInterface gui = ACTIVE_GUIS.get(uuid);
            if (gui != null && holder.getSerial().equals(gui.getSerial())) {
                ACTIVE_GUIS.remove(uuid);
            }
        }

        @EventHandler
        private void onPlayerJoin(PlayerJoinEvent evt) {
            UUID joined = evt.getPlayer().getUniqueId();
            for (OfflineEndInterface gui : ACTIVE_GUIS.values()) {
                if (gui.getTarget().getUniqueId().equals(joined)) {
                    gui.handleTargetJoin();
                }
            }
        }
    }
}
