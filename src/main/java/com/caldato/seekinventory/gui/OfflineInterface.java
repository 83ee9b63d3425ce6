/*
 * Shows another player the saved inventory of an offline player, read from the player's data
 * file, in the 45-slot layout of OnlineInterface: slots 0-35 storage, 36-39 armour with the helmet
 * first, 40 offhand and 41-44 locked placeholders. Edits stay in the view until it closes; the
 * slots that then differ from what was shown are kept in offlineInv under the player's name, and
 * Events writes them into the player at their next join. Kept edits are shown again when a view
 * of the same player is reopened, and are written into the data file if the plugin is disabled
 * first. A view whose target joins is closed, so that its edits are applied at that join. One
 * shared listener finds each viewer's view in a static map keyed by viewer UUID.
 */
package com.caldato.seekinventory.gui;

import com.caldato.seekinventory.SeekInventory;
import com.caldato.seekinventory.util.PlayerDataFiles;
import com.caldato.seekinventory.util.Tasks;

import de.tr7zw.nbtapi.NBTCompound;
import de.tr7zw.nbtapi.NBTCompoundList;
import de.tr7zw.nbtapi.NBTFile;
import de.tr7zw.nbtapi.NBTItem;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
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
import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.other.IRandom;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.realizationpart.item.GlassPaneUtil;

public class OfflineInterface implements InventoryHolder {
    /**
     * Edits waiting for each player's next join, keyed by player name: view slot (0-40) to item.
     * A slot emptied in the view holds an AIR stack, because the map cannot hold null, and
     * setting AIR empties the player's slot. Events applies and removes an entry on join.
     */
    public static final Map<String, ConcurrentHashMap<Integer, ItemStack>> offlineInv = new ConcurrentHashMap<>();

    /**
     * Keyed by viewer UUID; a newer view for the same viewer replaces the entry, and the close
     * handler compares serials so closing the older window leaves the newer entry in place.
     */
    private static final Map<UUID, OfflineInterface> ACTIVE_GUIS = new ConcurrentHashMap<>();
    private static boolean registered = false;

    /**
     * Slot bytes in the data file's Inventory list for view slots 36-40: helmet, chestplate,
     * leggings, boots, offhand. Storage slots 0-35 use the same number in both.
     */
    private static final byte[] EQUIPMENT_SLOTS = {103, 102, 101, 100, -106};
    private static final int SHOWN_SLOTS = 41;

    public static synchronized void registerListener(Plugin plugin) {
        if (!registered) {
            Bukkit.getPluginManager().registerEvents(new GUIListener(), plugin);
            registered = true;
        }
    }

    public static synchronized void cleanup() {
        ACTIVE_GUIS.clear();
        offlineInv.clear();
        registered = false;
    }

    /**
     * True while any viewer has a view of this player open.
     */
    public static boolean isEditing(UUID uuid) {
        for (OfflineInterface gui : ACTIVE_GUIS.values()) {
            if (gui.target.getUniqueId().equals(uuid)) return true;
        }
        return false;
    }

    /**
     * onDisable path. Each open view is dropped from the map, its edits kept and its window
     * closed, so the close listener finds nothing left to keep; then every player's kept edits
     * are written into their data file, since no join will apply them after the plugin is gone.
     */
    public static void saveAndCloseAll() {
        for (UUID uuid : ACTIVE_GUIS.keySet()) {
            OfflineInterface gui = ACTIVE_GUIS.remove(uuid);
            if (gui == null) continue;
            gui.keepEdits();
            Tasks.atEntityNow(gui.plugin, gui.viewer, gui.viewer::closeInventory);
        }

        SeekInventory plugin = SeekInventory.getInstance();
        for (Map.Entry<String, ConcurrentHashMap<Integer, ItemStack>> entry : offlineInv.entrySet()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", entry.getKey());
            try {
                File file = PlayerDataFiles.file(Bukkit.getOfflinePlayer(entry.getKey()).getUniqueId());
                PlayerDataFiles.edit(file, nbtFile -> {
                    writeSlots(nbtFile, entry.getValue());
                    return true;
                });
                plugin.sendMessage(plugin.getLanguageManager().getMessage("offline.save-inventory-success", placeholders));
            } catch (Exception e) {
                placeholders.put("error", String.valueOf(e));
                plugin.sendError(plugin.getLanguageManager().getMessage("offline.save-failed", placeholders));
            }
        }
        offlineInv.clear();
    }

    private final SeekInventory plugin;
    private final String serial;
    private final Inventory inventory;
    private final Player viewer;
    private final OfflinePlayer target;
    /**
     * Copies of slots 0-40 as last shown or kept, null where empty; keepEdits keeps only the slots
     * that differ from these.
     */
    private final ItemStack[] shown = new ItemStack[SHOWN_SLOTS];

    public OfflineInterface(Player viewer, OfflinePlayer target, SeekInventory plugin) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.target = target;
        this.serial = IRandom.createRandomString(8);

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", target.getName());
        String title = plugin.getLanguageManager().getMessage("gui.offline-inventory-title", placeholders);
        this.inventory = Bukkit.createInventory(this, 45, IString.color(title));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Fills the view from the data file and the edits kept for the player, then opens it. A
     * missing or unreadable file is reported to the viewer and nothing opens. Commands call this
     * off the main thread, OnlineInterface on the viewer's thread.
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
            readSlots(new NBTFile(file));
        } catch (Exception e) {
            placeholders.put("error", String.valueOf(e));
            viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("offline.read-failed", placeholders)));
            return;
        }
        ConcurrentHashMap<Integer, ItemStack> pending = offlineInv.get(target.getName());
        if (pending != null) {
            pending.forEach((slot, item) -> inventory.setItem(slot, copy(item)));
        }
        for (int i = 0; i < SHOWN_SLOTS; i++) {
            shown[i] = copy(inventory.getItem(i));
        }

        ItemStack placeholderItem = GlassPaneUtil.getGlassPane(1)
                .setDisplayName(plugin.getLanguageManager().getMessage("gui.placeholder-name"))
                .setLore(plugin.getLanguageManager().getMessageList("gui.placeholder-lore"))
                .getItemStack();
        for (int i = SHOWN_SLOTS; i < 45; i++) {
            inventory.setItem(i, placeholderItem);
        }

        registerListener(plugin);
        ACTIVE_GUIS.put(viewer.getUniqueId(), this);
        IInventory.openInventory(this, viewer);
    }

    /**
     * Reads the Inventory list, and the equipment compound when the file's version keeps armour
     * and offhand there; entries in slots the view does not show are left out.
     */
    private void readSlots(NBTFile nbtFile) {
        for (NBTCompound compound : nbtFile.getCompoundList("Inventory")) {
            int slot = viewSlot(compound.getByte("Slot"));
            if (slot >= 0) {
                inventory.setItem(slot, readItem(plugin, compound, target, "offline.inventory-item-unreadable"));
            }
        }
        if (PlayerDataFiles.usesEquipmentCompound(nbtFile) && nbtFile.hasKey("equipment")) {
            NBTCompound equipment = nbtFile.getCompound("equipment");
            for (int i = 0; i < PlayerDataFiles.EQUIPMENT_KEYS.size(); i++) {
                String key = PlayerDataFiles.EQUIPMENT_KEYS.get(i);
                if (equipment.hasKey(key)) {
                    inventory.setItem(36 + i, readItem(plugin, equipment.getCompound(key), target,
                            "offline.inventory-item-unreadable"));
                }
            }
        }
    }

    /**
     * Writes view slots into a data file in the layout its version uses. For example, view slot
     * 36 (the helmet) becomes Inventory slot 103, or the head key of the equipment compound.
     */
    private static void writeSlots(NBTFile nbtFile, Map<Integer, ItemStack> slots) {
        NBTCompoundList list = nbtFile.getCompoundList("Inventory");
        boolean equipmentCompound = PlayerDataFiles.usesEquipmentCompound(nbtFile);
        for (Map.Entry<Integer, ItemStack> entry : slots.entrySet()) {
            int slot = entry.getKey();
            ItemStack item = entry.getValue();
            if (slot < 36) {
                setListSlot(list, (byte) slot, item);
            } else if (!equipmentCompound) {
                setListSlot(list, EQUIPMENT_SLOTS[slot - 36], item);
            } else {
                NBTCompound equipment = nbtFile.addCompound("equipment");
                String key = PlayerDataFiles.EQUIPMENT_KEYS.get(slot - 36);
                equipment.removeKey(key);
                if (!IItem.isEmpty(item)) {
                    equipment.addCompound(key).mergeCompound(NBTItem.convertItemtoNBT(item));
                }
            }
        }
    }

    private static int viewSlot(byte fileSlot) {
        if (fileSlot >= 0 && fileSlot < 36) return fileSlot;
        for (int i = 0; i < EQUIPMENT_SLOTS.length; i++) {
            if (EQUIPMENT_SLOTS[i] == fileSlot) return 36 + i;
        }
        return -1;
    }

    /**
     * Replaces the entries of one Slot byte in an item list (Inventory or EnderItems) with the
     * item, or only removes them when the item is empty.
     */
    static void setListSlot(NBTCompoundList list, byte slot, ItemStack item) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getByte("Slot") == slot) list.remove(i);
        }
        if (!IItem.isEmpty(item)) {
            list.addCompound(NBTItem.convertItemtoNBT(item)).setByte("Slot", slot);
        }
    }

    /**
     * An entry NBT-API cannot convert is reported to the console under the given key and shown as
     * an empty slot.
     */
    static ItemStack readItem(SeekInventory plugin, NBTCompound compound, OfflinePlayer owner, String unreadableKey) {
        try {
            return NBTItem.convertNBTtoItem(compound);
        } catch (Exception e) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", String.valueOf(owner.getName()));
            placeholders.put("error", String.valueOf(e));
            plugin.sendWarning(plugin.getLanguageManager().getMessage(unreadableKey, placeholders));
            return null;
        }
    }

    static ItemStack copy(ItemStack item) {
        return IItem.isEmpty(item) ? null : item.clone();
    }

    /**
     * Copies of the view's slots that differ from shown into the map of pending edits; an edit
     * back to what was shown keeps nothing. equals compares amount and meta as well as type.
     */
    static void keepEdits(Inventory inventory, ItemStack[] shown, Map<String, ConcurrentHashMap<Integer, ItemStack>> pending, String name) {
        for (int i = 0; i < shown.length; i++) {
            ItemStack now = copy(inventory.getItem(i));
            if (now == null ? shown[i] == null : now.equals(shown[i])) continue;
            pending.computeIfAbsent(name, k -> new ConcurrentHashMap<>())
                    .put(i, now == null ? new ItemStack(Material.AIR) : now);
            shown[i] = now;
        }
    }

    private void keepEdits() {
        keepEdits(inventory, shown, offlineInv, target.getName());
    }

    private void handleClick(InventoryClickEvent evt) {
        if (evt.getRawSlot() >= SHOWN_SLOTS && evt.getRawSlot() < 45) {
            evt.setCancelled(true);
            viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("gui.placeholder-click-blocked")));
            return;
        }
        // As in OnlineInterface, a viewer without si.edit may look but every click is cancelled.
        if (!viewer.hasPermission("si.edit")) {
            evt.setCancelled(true);
            viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("gui.no-edit-permission")));
        }
    }

    /**
     * A drag that touches a placeholder, or any view slot without si.edit, is cancelled whole; a
     * drag only in the viewer's own inventory is left alone.
     */
    private void handleDrag(InventoryDragEvent evt) {
        for (int raw : evt.getRawSlots()) {
            if (raw < 45 && (raw >= SHOWN_SLOTS || !viewer.hasPermission("si.edit"))) {
                evt.setCancelled(true);
                return;
            }
        }
    }

    private void handleTargetJoin() {
        // Closing fires the close listener, which keeps this view's edits before Events applies
        // them on its next tick.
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
            if (!(evt.getInventory().getHolder() instanceof OfflineInterface)) return;

            OfflineInterface gui = ACTIVE_GUIS.get(evt.getWhoClicked().getUniqueId());
            if (gui != null) {
                gui.handleClick(evt);
            }
        }

        @EventHandler(priority = EventPriority.LOWEST)
        private void onInventoryDrag(InventoryDragEvent evt) {
            if (!(evt.getInventory().getHolder() instanceof OfflineInterface)) return;

            OfflineInterface gui = ACTIVE_GUIS.get(evt.getWhoClicked().getUniqueId());
            if (gui != null) {
                gui.handleDrag(evt);
            }
        }

        @EventHandler
        private void onInventoryClose(InventoryCloseEvent evt) {
            if (!(evt.getInventory().getHolder() instanceof OfflineInterface)) return;

            // The closed window's own edits are kept even when a newer view has replaced it in
            // the map, so opening another view never loses them.
            OfflineInterface holder = (OfflineInterface) evt.getInventory().getHolder();
            holder.keepEdits();
            UUID uuid = evt.getPlayer().getUniqueId();
            OfflineInterface gui = ACTIVE_GUIS.get(uuid);
            if (gui != null && holder.getSerial().equals(gui.getSerial())) {
                ACTIVE_GUIS.remove(uuid);
            }
        }

        @EventHandler
        private void onPlayerJoin(PlayerJoinEvent evt) {
            UUID joined = evt.getPlayer().getUniqueId();
            for (OfflineInterface gui : ACTIVE_GUIS.values()) {
                if (gui.getTarget().getUniqueId().equals(joined)) {
                    gui.handleTargetJoin();
                }
            }
        }
    }
}
