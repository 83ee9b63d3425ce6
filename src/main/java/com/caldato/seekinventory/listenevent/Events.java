/*
 * Handles player joins for two jobs: reminding players about usable claim grants and applying
 * inventory edits made while they were offline. Offline inventory and ender chest views keep edits
 * in static maps keyed by player name. On join these edits are written into the live player on
 * that player's entity scheduler, then removed so each is applied once. Inventory armour slots,
 * stored helmet first, are mapped back to the player's own order.
 */
package com.caldato.seekinventory.listenevent;

import com.caldato.seekinventory.SeekInventory;
import com.caldato.seekinventory.claim.ClaimGrant;
import com.caldato.seekinventory.gui.ClaimMenuInterface;
import com.caldato.seekinventory.gui.OfflineEndInterface;
import com.caldato.seekinventory.gui.OfflineInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

public class Events implements Listener {
    private final SeekInventory plugin;

    public Events(SeekInventory plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    private void onClaimReminder(PlayerJoinEvent evt) {
        // No reminder is sent when it is turned off in the config or when no claim manager exists.
        if (!plugin.getConfigManager().isClaimJoinReminder()||plugin.getClaimManager() == null) return;

        Player player = evt.getPlayer();
        // Sent 60 ticks after joining. The online check inside is needed because the player may
        // leave before it runs.
        IScheduler.runAtEntityLater(plugin, player, new Runnable() {
            @Override
            public void run() {
                if (!player.isOnline()) return;

                List<ClaimGrant> grants = plugin.getClaimManager().getUsableGrants(player.getName());
                if (grants.isEmpty()) return;

                StringBuilder detail = new StringBuilder();
                for (ClaimGrant grant : grants) {
                    // Entries are joined with a grey separator, each showing the type in green and
                    // the remaining count in yellow. For example, two grants give "type 3、type 1".
                    if (detail.length() > 0) detail.append("§7、");
                    detail.append("§a").append(plugin.getClaimReporter().getTypeDisplay(grant.getGrantType()))
                            .append(" §e").append(grant.getRemaining()).append("§7");
                }

                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("detail", detail.toString());
                player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("claim.join-reminder", placeholders)));
                // The open button uses only the first grant's type.
                ClaimMenuInterface.sendOpenButton(plugin, player, grants.get(0).getGrantType());
            }
        }, 60L);
    }

    @EventHandler
    private void onPlayerJoin(PlayerJoinEvent evt) {
        Player player = evt.getPlayer();
        Runnable sync = new Runnable() {
            @Override
            public void run() {
                // Entries are removed only after they are written, and a success message is sent
                // through the plugin for each kind of data applied.
                if (OfflineInterface.offlineInv.containsKey(player.getName())) {
                    syncInventory(player, OfflineInterface.offlineInv.get(player.getName()));
                    OfflineInterface.offlineInv.remove(player.getName());
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("player", player.getName());
                    plugin.sendMessage(plugin.getLanguageManager().getMessage("offline.sync-inventory-success", placeholders));
                }
                if (OfflineEndInterface.offlineEndInv.containsKey(player.getName())) {
                    syncEnderChest(player, OfflineEndInterface.offlineEndInv.get(player.getName()));
                    OfflineEndInterface.offlineEndInv.remove(player.getName());
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("player", player.getName());
                    plugin.sendMessage(plugin.getLanguageManager().getMessage("offline.sync-enderchest-success", placeholders));
                }
            }
        };
        IScheduler.runAtEntity(plugin, player, sync);
    }

    private void syncInventory(Player player, ConcurrentHashMap<Integer, ItemStack> invData) {
        // Each stored index is converted before writing. A slot that fails is reported with its
        // stored index and the loop continues with the rest.
        for (int index : invData.keySet()) {
            int targetSlot = convertSlotIndex(index);
            try {
                player.getInventory().setItem(targetSlot, invData.get(index));
            } catch (Exception e) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("slot", String.valueOf(index));
                placeholders.put("error", e.getMessage());
                plugin.sendError(plugin.getLanguageManager().getMessage("offline.sync-inventory-slot-failed", placeholders));
            }
        }
    }

    private void syncEnderChest(Player player, ConcurrentHashMap<Integer, ItemStack> endData) {
        for (int index : endData.keySet()) {
            try {
                // Ender chest indices are used as stored, with no conversion.
                player.getEnderChest().setItem(index, endData.get(index));
            } catch (Exception e) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("slot", String.valueOf(index));
                placeholders.put("error", e.getMessage());
                plugin.sendError(plugin.getLanguageManager().getMessage("offline.sync-enderchest-slot-failed", placeholders));
            }
        }
    }

    // Maps the stored armour order (helmet first) back to the player's armour slots
    private int convertSlotIndex(int index) {
        // For example, stored 36 (the helmet, shown first) goes to slot 39 and stored 39 goes to
        // 36. All other indices are unchanged.
        if (index == 36) return 39;
        if (index == 37) return 38;
        if (index == 38) return 37;
        if (index == 39) return 36;
        return index;
    }
}
