/*
 * Handles every subcommand of the plugin's main command for the console and for players. onCommand
 * hands each call to a scheduled task that runs handleCommand, which routes on the first argument
 * to one handler. Each handler checks its own permission (si.open, si.check or operator status)
 * and validates its arguments before acting. The handlers open live or file-backed views of
 * inventories, ender chests and curios; search for or delete the held item across online players
 * and offline player data files; list stored snapshots as paged, clickable chat lines whose links
 * call the open commands; and open or save snapshots through the shared DataManager. All text
 * shown to users comes from the language manager by key.
 */
package com.caldato.seekinventory.command;

import com.caldato.seekinventory.SeekInventory;
import com.caldato.seekinventory.config.DataManager;
import com.caldato.seekinventory.curios.CuriosHandler;
import com.caldato.seekinventory.curios.CuriosSupport;
import com.caldato.seekinventory.gui.CuriosHistoryInterface;
import com.caldato.seekinventory.gui.OfflineEndInterface;
import com.caldato.seekinventory.gui.OfflineInterface;
import com.caldato.seekinventory.gui.OnlineCuriosInterface;
import com.caldato.seekinventory.gui.OnlineEndInterface;
import com.caldato.seekinventory.gui.OnlineInterface;
import com.caldato.seekinventory.util.PlayerDataFiles;

import de.tr7zw.nbtapi.NBTCompound;
import de.tr7zw.nbtapi.NBTCompoundList;
import de.tr7zw.nbtapi.NBTFile;
import de.tr7zw.nbtapi.NBTItem;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.inventory.IInventory;
import pers.tany.yukinoaapi.interfacepart.inventory.IInventoryItem;
import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.jsonText.IBungee;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.player.IPlayer;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;
import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;

/**
 * Holds no per-command state: the three fields are set once in the constructor, and every handler
 * keeps its working data in locals and parameters.
 */
public class Commands implements CommandExecutor {
    
    private final SeekInventory plugin;
    /**
     * Fetched from the plugin once, at construction, so the plugin must already have its data
     * manager ready when this executor is created; both snapshot listing and snapshot opening read
     * through this reference.
     */
    private final DataManager dataManager;
    /**
     * Formats each snapshot's time in the list; the pattern uses 24-hour HH, so half past two in
     * the afternoon shows as 14:30:00.
     */
    private final DateTimeFormatter dateFormat;
    
    public Commands(SeekInventory plugin) {
        this.plugin = plugin;
        this.dataManager = plugin.getDataManager();
        this.dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    }
    
    /**
     * Always returns true, so Bukkit never prints the command's usage text; all feedback,
     * including help for missing or unknown arguments, comes from handleCommand once the scheduled
     * task runs.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // 在异步线程中执行所有命令
        IScheduler.runAsync(plugin, new Runnable() {
            @Override
            public void run() {
                // The label and Command object are dropped, so every alias of the command reaches
                // the same routing.
                handleCommand(sender, args);
            }
        });
        return true;
    }
    
    private void handleCommand(CommandSender sender, String[] args) {
        // The console, or any other sender that is not a player such as a command block, gets help
        // and reload only; every other subcommand, including player-bound ones such as end or inv,
        // answers with the console-only message. Returning at the end of this branch keeps such
        // senders from reaching the Player cast below.
        if (!(sender instanceof Player)) {
            if (args.length == 0) {
                sendHelp(sender);
                return;
            }
            
            // 控制台仅允许这些命令
            switch (args[0].toLowerCase()) {
                case "help" -> sendHelp(sender);
                case "reload" -> handleReload(sender);
                default -> sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.console-only")));
            }
            return;
        }
        
        // From here on the sender is a Player, because every other sender has already returned.
        Player player = (Player) sender;
        if (args.length == 0) {
            sendHelp(sender);
            return;
        }
        
        // Matching is case-insensitive through toLowerCase, so INV and inv route the same way, and
        // an unknown first word falls back to help rather than an error. Each handler reads its
        // own further arguments from args.
        switch (args[0].toLowerCase()) {
            case "help" -> sendHelp(sender);
            case "reload" -> handleReload(sender);
            case "end" -> handleEnd(player, args);
            case "inv" -> handleInv(player, args);
            case "check" -> handleCheck(player);
            case "checkid" -> handleCheckId(player);
            case "delete" -> handleDelete(player);
            case "timeinv" -> handleTimeInv(player, args);
            case "timeend" -> handleTimeEnd(player, args);
            case "curios" -> handleCurios(player, args);
            case "timecurios" -> handleTimeCurios(player, args);
            case "openinv" -> handleOpenInv(player, args);
            case "openend" -> handleOpenEnd(player, args);
            case "opencurios" -> handleOpenCurios(player, args);
            case "save" -> handleSave(player);
            default -> sendHelp(sender);
        }
    }
    
    /**
     * Sends the base help lines first, then the curios lines only when CuriosSupport reports the
     * integration is present, so curios commands are not advertised on servers without it.
     */
    private void sendHelp(CommandSender sender) {
        List<String> helpMessages = plugin.getLanguageManager().getMessageList("command.help");
        helpMessages.forEach(msg -> sender.sendMessage(IString.color(msg)));
        
        if (CuriosSupport.isAvailable()) {
            List<String> curiosHelp = plugin.getLanguageManager().getMessageList("command.help-curios");
            curiosHelp.forEach(msg -> sender.sendMessage(IString.color(msg)));
        }
    }
    
    /**
     * Requires operator status rather than a permission node. The language is reloaded before the
     * config, and an exception from either stops the sequence, is shown to the sender through the
     * error placeholder of reload-failed, and is logged with a stack trace.
     */
    private void handleReload(CommandSender sender) {
        if (!sender.isOp()) {
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return;
        }
        
        try {
            plugin.getLanguageManager().loadLanguage();
            plugin.getConfigManager().loadConfig();
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.reload-success")));
        } catch (Exception e) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("error", e.getMessage());
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.reload-failed", placeholders)));
            plugin.sendError("重载异常: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * With no target, the sender views their own ender chest. With one name, an online target
     * opens the live view and a known offline one opens the file-backed view through its own
     * open(); unknown names get player-not-found. Three or more arguments match neither branch, so
     * nothing is opened and no message is sent.
     */
    private void handleEnd(Player player, String[] args) {
        if (!player.hasPermission("si.open")) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return;
        }
        
        if (args.length == 1) {
            OnlineEndInterface onlineEndInterface = new OnlineEndInterface(player, player, plugin);
            IInventory.openInventory(onlineEndInterface, player);
        } else if (args.length == 2) {
            String targetName = args[1];
            if (IPlayer.hasOnlinePlayer(targetName)) {
                OnlineEndInterface onlineEndInterface = new OnlineEndInterface(player, Bukkit.getPlayer(targetName), plugin);
                IInventory.openInventory(onlineEndInterface, player);
            } else if (IPlayer.hasOfflinePlayer(targetName)) {
                OfflineEndInterface offlineEndInterface = new OfflineEndInterface(player, Bukkit.getOfflinePlayer(targetName), plugin);
                offlineEndInterface.open();
            } else {
                player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.player-not-found", "player", targetName)));
            }
        }
    }
    
    /**
     * Curios can only be viewed for online players, because the interface is built from a live
     * Player; the sender views their own curios when no name is given.
     */
    private void handleCurios(Player player, String[] args) {
        if (!player.hasPermission("si.open")) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return;
        }
        
        // Both checks must pass: the curios integration has to be present and CuriosHandler has to
        // have finished initializing, otherwise curios-not-available is sent.
        if (!CuriosSupport.isAvailable() || !CuriosHandler.isInitialized()) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.curios-not-available")));
            return;
        }
        
        Player target;
        if (args.length < 2) {
            target = player;
        } else {
            // Exact-name lookup. When nobody online has that name, a known offline player gets the
            // curios-offline message and any other name gets player-not-found.
            target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                String key = IPlayer.hasOfflinePlayer(args[1]) ? "command.curios-offline" : "command.player-not-found";
                player.sendMessage(IString.color(plugin.getLanguageManager().getMessage(key, "player", args[1])));
                return;
            }
        }
        
        // The GUI is built inside a task scheduled on the viewer, and both players are checked
        // again there because either may have left between the lookup and the task running; in
        // that case the task ends silently.
        IScheduler.runAtEntity(plugin, player, () -> {
            if (!player.isOnline() || !target.isOnline()) {
                return;
            }

            try {
                OnlineCuriosInterface gui = new OnlineCuriosInterface(player, target, plugin);
                player.openInventory(gui.getInventory());
            } catch (IllegalStateException e) {
                plugin.sendError(e.getMessage());
                player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("gui.curios-read-failed")));
            }
        });
    }
    
    /**
     * Opens another player's main inventory, and the target name is required. Opening one's own
     * name is refused using a case-sensitive String.equals, so the same name typed with different
     * capitalisation passes this check.
     */
    private void handleInv(Player player, String[] args) {
        if (!player.hasPermission("si.open")) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.inv-usage")));
            return;
        }
        
        String targetName = args[1];
        if (targetName.equals(player.getName())) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.cannot-open-self")));
            return;
        }
        
        // Online targets take precedence; the offline, file-backed view is only tried when the
        // name is not online.
        if (IPlayer.hasOnlinePlayer(targetName)) {
            OnlineInterface onlineInterface = new OnlineInterface(player, Bukkit.getPlayer(targetName), plugin);
            IInventory.openInventory(onlineInterface, player);
        } else if (IPlayer.hasOfflinePlayer(targetName)) {
            OfflineInterface offlineInterface = new OfflineInterface(player, Bukkit.getOfflinePlayer(targetName), plugin);
            offlineInterface.open();
        } else {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.player-not-found", "player", targetName)));
        }
    }
    
    /**
     * Exact search: a container counts when IInventoryItem.hasAmount reports more than zero of the
     * held item. Every online player's inventory and ender chest are checked, with each hit sent
     * to both the searcher and the console, so one player can produce two messages. Offline data
     * files are then scanned with exactMatch set to true.
     */
    private void handleCheck(Player player) {
        if (!player.hasPermission("si.check")) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return;
        }
        if (IItem.isEmptyHand(player)) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.empty-hand")));
            return;
        }
        
        // The held stack is the search key. In the offline comparisons its amount plays no part,
        // because they use isSimilar or the material.
        ItemStack itemStack = player.getInventory().getItemInHand();
        player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.searching")));
        
        // 检查在线玩家
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (IInventoryItem.hasAmount(p.getInventory(), itemStack) > 0) {
                player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.found-online-inv", "player", p.getName())));
                Bukkit.getConsoleSender().sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.found-online-inv", "player", p.getName())));
            }
            if (IInventoryItem.hasAmount(p.getEnderChest(), itemStack) > 0) {
                player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.found-online-end", "player", p.getName())));
                Bukkit.getConsoleSender().sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.found-online-end", "player", p.getName())));
            }
        }
        
        // Offline results go only to the searcher, never to the console.
        for (OfflinePlayer p : IPlayer.getOfflinePlayers()) {
            searchOfflinePlayer(player, p, itemStack, true);
        }
        
        player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.search-complete")));
    }
    
    /**
     * Loose search by material. Unlike handleCheck, operators pass even without si.check, and only
     * the item type is compared, so a renamed or enchanted stick matches any stick.
     */
    private void handleCheckId(Player player) {
        if (!player.isOp() && !player.hasPermission("si.check")) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return;
        }
        if (IItem.isEmptyHand(player)) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.empty-hand")));
            return;
        }
        
        ItemStack itemStack = player.getInventory().getItemInHand();
        player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.searching")));
        
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Inventory.contains(Material) matches any stack of that material, whatever its amount
            // or meta.
            if (p.getInventory().contains(itemStack.getType())) {
                player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.found-online-inv", "player", p.getName())));
                Bukkit.getConsoleSender().sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.found-online-inv", "player", p.getName())));
            }
            if (p.getEnderChest().contains(itemStack.getType())) {
                player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.found-online-end", "player", p.getName())));
                Bukkit.getConsoleSender().sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.found-online-end", "player", p.getName())));
            }
        }
        
        for (OfflinePlayer p : IPlayer.getOfflinePlayers()) {
            // exactMatch false makes searchOfflinePlayer compare materials instead of using
            // isSimilar.
            searchOfflinePlayer(player, p, itemStack, false);
        }
        
        player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.search-complete")));
    }
    
    /**
     * Reads one player's saved data file and reports at most one inventory hit and one ender chest
     * hit for that player, because each loop breaks on its first match. Matching uses isSimilar
     * when exactMatch is true and material equality otherwise. A missing file returns without
     * output, and any exception while reading ends only this player's check, so the scan of the
     * remaining players continues.
     */
    private void searchOfflinePlayer(Player player, OfflinePlayer offlinePlayer, ItemStack itemStack, boolean exactMatch) {
        File playerData = PlayerDataFiles.file(offlinePlayer.getUniqueId());
        if (!playerData.isFile()) {
            return;
        }
        
        try {
            NBTFile nbtFile = new NBTFile(playerData);
            List<NBTCompound> invItems = new ArrayList<>();
            for (NBTCompound nbtCompound : nbtFile.getCompoundList("Inventory")) {
                invItems.add(nbtCompound);
            }
            // Some data files keep worn equipment in a separate equipment compound instead of the
            // Inventory list. When PlayerDataFiles reports this layout, each key from
            // EQUIPMENT_KEYS that is present is added, so those entries are searched together with
            // the inventory.
            if (PlayerDataFiles.usesEquipmentCompound(nbtFile) && nbtFile.hasKey("equipment")) {
                NBTCompound equipment = nbtFile.getCompound("equipment");
                for (String key : PlayerDataFiles.EQUIPMENT_KEYS) {
                    if (equipment.hasKey(key)) {
                        invItems.add(equipment.getCompound(key));
                    }
                }
            }
            for (NBTCompound nbtCompound : invItems) {
                // An entry that fails to convert comes back as null after a warning, and is
                // skipped rather than ending the loop.
                ItemStack foundItem = readOfflineItem(nbtCompound, offlinePlayer, false);
                if (foundItem == null) continue;
                boolean matches = exactMatch ? foundItem.isSimilar(itemStack) : foundItem.getType().equals(itemStack.getType());
                if (matches) {
                    player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.found-offline-inv", "player", offlinePlayer.getName())));
                    break;
                }
            }
            
            // The ender chest is scanned separately, so a player can be reported once for each
            // container.
            for (NBTCompound nbtCompound : nbtFile.getCompoundList("EnderItems")) {
                ItemStack foundItem = readOfflineItem(nbtCompound, offlinePlayer, true);
                if (foundItem == null) continue;
                boolean matches = exactMatch ? foundItem.isSimilar(itemStack) : foundItem.getType().equals(itemStack.getType());
                if (matches) {
                    player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.found-offline-end", "player", offlinePlayer.getName())));
                    break;
                }
            }
        } catch (Exception e) {
            // 忽略无法读取的玩家数据
        }
    }
    
    /**
     * Operator only. Removes every stack similar to the held item from all online inventories and
     * ender chests and from offline data files, reporting removed amounts per player and
     * container. The operator's own inventory is included in the online loop, and the held stack
     * is similar to itself, so it is removed there too.
     */
    private void handleDelete(Player player) {
        if (!player.isOp()) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return;
        }
        if (IItem.isEmptyHand(player)) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.empty-hand")));
            return;
        }
        
        ItemStack itemStack = player.getInventory().getItemInHand();
        
        player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.deleting")));
        
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Each online player's removal runs in a task scheduled on that player, so their
            // inventory is changed through that player's scheduler rather than directly in this
            // loop.
            IScheduler.runAtEntity(plugin, p, () -> deleteOnlinePlayerItem(player, p, itemStack));
        }
        
        for (OfflinePlayer p : IPlayer.getOfflinePlayers()) {
            // Offline files are edited in this loop; players who are online are skipped inside
            // deleteOfflinePlayerItem, because the scheduled tasks above cover them.
            deleteOfflinePlayerItem(player, p, itemStack);
        }
        player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.delete-complete")));
    }

    /**
     * Clears similar stacks from the live inventory and then the ender chest. Each container with
     * a non-zero count produces one message with the amount, sent to the operator and echoed to
     * the console.
     */
    private void deleteOnlinePlayerItem(Player player, Player target, ItemStack itemStack) {
        int invRemoved = removeSimilar(target.getInventory(), itemStack);
        if (invRemoved > 0) {
            String msg = IString.color(deletedMessage("command.deleted-online-inv", target.getName(), invRemoved));
            player.sendMessage(msg);
            Bukkit.getConsoleSender().sendMessage(msg);
        }

        int endRemoved = removeSimilar(target.getEnderChest(), itemStack);
        if (endRemoved > 0) {
            String msg = IString.color(deletedMessage("command.deleted-online-end", target.getName(), endRemoved));
            player.sendMessage(msg);
            Bukkit.getConsoleSender().sendMessage(msg);
        }
    }

    /**
     * Edits one offline player's data file, removing similar stacks from Inventory, the equipment
     * compound when present, and EnderItems, then reports the non-zero totals to the operator
     * only.
     */
    private void deleteOfflinePlayerItem(Player player, OfflinePlayer offlinePlayer, ItemStack itemStack) {
        // Online players are handled through their live inventories by deleteOnlinePlayerItem, so
        // their file is left untouched here.
        if (offlinePlayer.isOnline()) {
            return;
        }

        // A player whose offline inventory or ender chest is open in an editing interface is
        // skipped with a notice, so this deletion and the editor do not both change the same data.
        if (OfflineInterface.isEditing(offlinePlayer.getUniqueId()) || OfflineEndInterface.isEditing(offlinePlayer.getUniqueId())) {
            player.sendMessage(IString.color(plugin.getLanguageManager()
                    .getMessage("offline.editing-skip-delete", "player", offlinePlayer.getName())));
            return;
        }

        File playerData = PlayerDataFiles.file(offlinePlayer.getUniqueId());
        if (!playerData.isFile()) return;

        // A two-slot array lets the edit callback pass its counts out of the lambda. Index 0 holds
        // the inventory plus equipment, and index 1 the ender chest. For example, three matching
        // stacks of 16 in Inventory and one matching equipment item of amount 1 give removed[0] =
        // 49.
        int[] removed = {0, 0};
        try {
            // The callback returns true only when something was removed, which is how
            // PlayerDataFiles.edit is told whether the file content changed.
            PlayerDataFiles.edit(playerData, nbtFile -> {
                removed[0] = removeSimilar(nbtFile.getCompoundList("Inventory"), itemStack, offlinePlayer, false);
                if (PlayerDataFiles.usesEquipmentCompound(nbtFile) && nbtFile.hasKey("equipment")) {
                    NBTCompound equipment = nbtFile.getCompound("equipment");
                    for (String key : PlayerDataFiles.EQUIPMENT_KEYS) {
                        if (equipment.hasKey(key)) {
                            ItemStack item = readOfflineItem(equipment.getCompound(key), offlinePlayer, false);
                            // Equipment entries are keyed slots rather than list elements, so a
                            // match is removed by deleting its key.
                            if (item != null && item.isSimilar(itemStack)) {
                                removed[0] += item.getAmount();
                                equipment.removeKey(key);
                            }
                        }
                    }
                }
                removed[1] = removeSimilar(nbtFile.getCompoundList("EnderItems"), itemStack, offlinePlayer, true);
                return removed[0] > 0 || removed[1] > 0;
            });
        } catch (Exception e) {
            // The file is left as it was, and the operator is told so instead of a count.
            Map<String, String> ph = new HashMap<>();
            ph.put("player", offlinePlayer.getName());
            ph.put("error", String.valueOf(e));
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("offline.save-failed", ph)));
            return;
        }

        // One message per container, only when that container's count is above zero.
        if (removed[0] > 0) {
            player.sendMessage(IString.color(deletedMessage("command.deleted-offline-inv",
                    offlinePlayer.getName(), removed[0])));
        }
        if (removed[1] > 0) {
            player.sendMessage(IString.color(deletedMessage("command.deleted-offline-end",
                    offlinePlayer.getName(), removed[1])));
        }
    }

    /**
     * Fills the player and amount placeholders for a deleted-* message; the amount is the sum of
     * the removed stack sizes, such as 74 for stacks of 64 and 10.
     */
    private String deletedMessage(String key, String playerName, int amount) {
        Map<String, String> ph = new HashMap<>();
        ph.put("player", playerName);
        ph.put("amount", String.valueOf(amount));
        return plugin.getLanguageManager().getMessage(key, ph);
    }

    /**
     * Walks getContents and clears every non-empty slot whose stack isSimilar to the target.
     * isSimilar ignores amount, so stacks of 64 and 10 are both cleared and 74 is returned. Slots
     * are cleared with setItem at the same index, relying on getContents indexes matching slot
     * numbers.
     */
    private static int removeSimilar(Inventory inventory, ItemStack itemStack) {
        int removed = 0;
        ItemStack[] contents = inventory.getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (!IItem.isEmpty(item) && item.isSimilar(itemStack)) {
                removed += item.getAmount();
                inventory.setItem(i, null);
            }
        }
        return removed;
    }

    /**
     * Iterates from the last index down so that list.remove(i) never shifts an entry that has not
     * been checked yet. For example, with matches at 2 and 5, removing 5 first leaves index 2 in
     * place. Unreadable entries stay in the list, because readOfflineItem returns null for them.
     */
    private int removeSimilar(NBTCompoundList list, ItemStack itemStack, OfflinePlayer owner, boolean ender) {
        int removed = 0;
        for (int i = list.size() - 1; i >= 0; i--) {
            ItemStack item = readOfflineItem(list.get(i), owner, ender);
            if (item != null && item.isSimilar(itemStack)) {
                removed += item.getAmount();
                list.remove(i);
            }
        }
        return removed;
    }

    /**
     * Converts one saved item compound to an ItemStack with NBT-API. On any failure it logs a
     * warning naming the owner and the error, picks the ender chest or inventory message key from
     * the ender flag, and returns null so callers skip that entry. String.valueOf keeps a null
     * player name from breaking the placeholder map.
     */
    private ItemStack readOfflineItem(NBTCompound compound, OfflinePlayer owner, boolean ender) {
        try {
            return NBTItem.convertNBTtoItem(compound);
        } catch (Exception e) {
            Map<String, String> ph = new HashMap<>();
            ph.put("player", String.valueOf(owner.getName()));
            ph.put("error", String.valueOf(e));
            plugin.sendWarning(plugin.getLanguageManager().getMessage(
                    ender ? "offline.enderchest-item-unreadable" : "offline.inventory-item-unreadable", ph));
            return null;
        }
    }
    
    /**
     * Lists the target's inventory snapshots. The optional third argument is the page, which
     * defaults to 1.
     */
    private void handleTimeInv(Player player, String[] args) {
        if (!player.isOp()) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.timeinv-usage")));
            return;
        }
        
        String targetName = args[1];
        int page = parsePageArg(args, 2, player);
        // When parsePageArg returns -1 it has already told the player what was wrong.
        if (page < 0) return;
        
        displaySnapshotList(player, targetName, "inventory", page);
    }
    
    /**
     * Same flow as handleTimeInv, but for ender chest snapshots.
     */
    private void handleTimeEnd(Player player, String[] args) {
        if (!player.isOp()) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.timeend-usage")));
            return;
        }
        
        String targetName = args[1];
        int page = parsePageArg(args, 2, player);
        if (page < 0) return;
        
        displaySnapshotList(player, targetName, "enderchest", page);
    }
    
    /**
     * This only checks CuriosSupport, not CuriosHandler initialization, because the listing reads
     * stored snapshots from DataManager rather than live curios slots.
     */
    private void handleTimeCurios(Player player, String[] args) {
        if (!player.isOp()) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return;
        }
        
        if (!CuriosSupport.isAvailable()) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.curios-not-available")));
            return;
        }
        
        if (args.length < 2) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.timecurios-usage")));
            return;
        }
        
        String targetName = args[1];
        int page = parsePageArg(args, 2, player);
        if (page < 0) return;
        
        displaySnapshotList(player, targetName, "curios", page);
    }
    
    /**
     * 解析页码参数
     * 
     * @param args 命令参数数组
     * @param argIndex 页码参数索引
     * @param player 玩家对象（用于发送错误消息）
     * @return 页码，发生错误返回 -1
     */
    private int parsePageArg(String[] args, int argIndex, Player player) {
        int page = 1;
        // A missing page argument is not an error; page 1 is used.
        if (args.length > argIndex) {
            try {
                page = Integer.parseInt(args[argIndex]);
                // Zero and negative values go through the same error path as non-numbers, so "0",
                // "-2" and "abc" all produce the invalid-page message and -1. A value too large
                // for an int also fails in parseInt and takes this path.
                if (page < 1) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.invalid-page")));
                return -1;
            }
        }
        return page;
    }
    
    /**
     * Prints one page of a player's snapshots of the given type. Each line shows a record number
     * and time and carries a click link to the matching open command, using the entry's absolute
     * position in the map's iteration order.
     */
    private void displaySnapshotList(Player player, String playerName, String type, int page) {
        LinkedHashMap<Long, String> snapshots = dataManager.getSnapshots(playerName, type);
        if (snapshots.isEmpty()) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-snapshots")));
            return;
        }
        
        int pageSize = plugin.getConfigManager().getPageSize();
        // Ceiling division: 12 snapshots at a page size of 5 give ceil(2.4) = 3 pages.
        int totalPages = (int) Math.ceil((double) snapshots.size() / pageSize);
        
        // Only the upper bound is checked here; parsePageArg has already guaranteed that the page
        // is at least 1.
        if (page > totalPages) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.invalid-page-number")));
            return;
        }
        
        String typeDisplay;
        String commandType;
        // Any type other than inventory or enderchest falls through to the curios display key and
        // the opencurios command.
        if (type.equals("inventory")) {
            typeDisplay = plugin.getLanguageManager().getMessage("snapshot.type-inventory");
            commandType = "openinv";
        } else if (type.equals("enderchest")) {
            typeDisplay = plugin.getLanguageManager().getMessage("snapshot.type-enderchest");
            commandType = "openend";
        } else {
            typeDisplay = plugin.getLanguageManager().getMessage("snapshot.type-curios");
            commandType = "opencurios";
        }
        
        // 标题
        Map<String, String> headerPlaceholders = new HashMap<>();
        headerPlaceholders.put("player", playerName);
        headerPlaceholders.put("type", typeDisplay);
        headerPlaceholders.put("page", String.valueOf(page));
        headerPlaceholders.put("total", String.valueOf(totalPages));
        
        player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.snapshot-header", headerPlaceholders)));
        
        List<Map.Entry<Long, String>> snapshotList = new ArrayList<>(snapshots.entrySet());
        // Page 3 of 12 snapshots at page size 5 covers indexes 10 and 11: the start is 10 and the
        // end is min(15, 12) = 12.
        int startIndex = (page - 1) * pageSize;
        int endIndex = Math.min(startIndex + pageSize, snapshotList.size());
        
        for (int i = startIndex; i < endIndex; i++) {
            Map.Entry<Long, String> entry = snapshotList.get(i);
            long timestamp = entry.getKey();
            // Keys are seconds since the epoch.
            String timeStr = dateFormat.format(Instant.ofEpochSecond(timestamp));
            // Record numbers count down from the total: with 12 snapshots, index 0 is shown as 12
            // and index 11 as 1.
            int recordNumber = snapshotList.size() - i;
            
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("number", String.valueOf(recordNumber));
            placeholders.put("time", timeStr);
            
            String message = plugin.getLanguageManager().getMessage("command.snapshot-item", placeholders);
            String hover = plugin.getLanguageManager().getMessage("command.snapshot-hover");
            // The link passes i, the position in the whole list rather than within the page, which
            // is the index that openHistorySnapshot and openCuriosHistorySnapshot pass to
            // dataManager.getSnapshot.
            String command = "/seekinventory " + commandType + " " + playerName + " " + i;
            
            // 使用部分JSON消息，只让悬停文本部分可点击
            IBungee.sendPartShowCommandMessage(player, message, hover, 
                "§7§l「" + hover + "」", "§a" + hover, command, true);
        }
        
        // 页码按钮
        if (totalPages > 1) {
            // The navigation line is only sent when there is more than one page.
            sendPageButtons(player, playerName, type, page, totalPages);
        }
    }
    
    /**
     * Builds a previous, separator, next line for page navigation, using the disabled button texts
     * on the first and last page. It sends the line with an enabled button's text made clickable,
     * running the list command of the matching type for the neighbouring page.
     */
    private void sendPageButtons(Player player, String playerName, String type, int currentPage, int totalPages) {
        String commandType;
        if (type.equals("inventory")) {
            commandType = "timeinv";
        } else if (type.equals("enderchest")) {
            commandType = "timeend";
        } else {
            commandType = "timecurios";
        }
        String leftButton = plugin.getLanguageManager().getMessage("snapshot.button-prev");
        String separator = plugin.getLanguageManager().getMessage("snapshot.button-separator");
        String rightButton = plugin.getLanguageManager().getMessage("snapshot.button-next");
        String leftHover = plugin.getLanguageManager().getMessage("snapshot.hover-prev");
        String rightHover = plugin.getLanguageManager().getMessage("snapshot.hover-next");
        
        StringBuilder fullMessage = new StringBuilder();
        if (currentPage > 1) {
            fullMessage.append(leftButton);
        } else {
            fullMessage.append(plugin.getLanguageManager().getMessage("snapshot.button-prev-disabled"));
        }
        
        fullMessage.append(separator);
        
        if (currentPage < totalPages) {
            fullMessage.append(rightButton);
        } else {
            fullMessage.append(plugin.getLanguageManager().getMessage("snapshot.button-next-disabled"));
        }
        
        String message = fullMessage.toString();
        // With a single page there is nothing to link, so the line is sent as plain coloured text.
        if (currentPage == 1 && currentPage == totalPages) {
            player.sendMessage(IString.color(message));
            return;
        }
        
        // 逐个处理按钮显示
        String tempMessage = message;
        // When a previous page exists, the line is sent with the previous button linked to
        // currentPage - 1; on page 3, for example, the link runs the list command for page 2.
        if (currentPage > 1) {
            String prevCommand = "/seekinventory " + commandType + " " + playerName + " " + (currentPage - 1);
            IBungee.sendPartShowCommandMessage(player, tempMessage, leftButton, 
                leftButton, leftHover, prevCommand, true);
            tempMessage = tempMessage.replace(leftButton, "");
        }
        
        // The next link goes out with the rest of the line, so a middle page links both ways.
        if (currentPage < totalPages) {
            String nextCommand = "/seekinventory " + commandType + " " + playerName + " " + (currentPage + 1);
            IBungee.sendPartShowCommandMessage(player, tempMessage, rightButton, 
                rightButton, rightHover, nextCommand, true);
        }
    }
    
    /**
     * Opens a stored inventory snapshot by its absolute index. Both the target name and the index
     * are required, in the form the list links produce.
     */
    private void handleOpenInv(Player player, String[] args) {
        if (!player.isOp()) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return;
        }
        if (args.length < 3) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.openinv-usage")));
            return;
        }
               
        String targetName = args[1];
        // Index 0 is valid here, unlike for the page argument, because the index is a zero-based
        // position.
        int index = parseIndexArg(args[2], player);
        if (index < 0) return;
        
        openHistorySnapshot(player, targetName, "inventory", index);
    }
    
    /**
     * Same flow as handleOpenInv, but for ender chest snapshots.
     */
    private void handleOpenEnd(Player player, String[] args) {
        if (!player.isOp()) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return;
        }
        if (args.length < 3) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.openend-usage")));
            return;
        }
        
        String targetName = args[1];
        int index = parseIndexArg(args[2], player);
        if (index < 0) return;
        
        openHistorySnapshot(player, targetName, "enderchest", index);
    }
    
    /**
     * Opens a stored curios snapshot. Like handleTimeCurios, it requires only CuriosSupport,
     * because the data comes from stored snapshots rather than live slots.
     */
    private void handleOpenCurios(Player player, String[] args) {
        if (!player.isOp()) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return;
        }
        if (!CuriosSupport.isAvailable()) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.curios-not-available")));
            return;
        }

        if (args.length < 3) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.opencurios-usage")));
            return;
        }
        
        String targetName = args[1];
        int index = parseIndexArg(args[2], player);
        if (index < 0) return;
        
        openCuriosHistorySnapshot(player, targetName, index);
    }
    
    /**
     * 解析索引参数
     * 
     * @param arg 索引字符串
     * @param player 玩家对象（用于发送错误消息）
     * @return 索引值，发生错误返回 -1
     */
    private int parseIndexArg(String arg, Player player) {
        try {
            int index = Integer.parseInt(arg);
            // Only negative values are rejected here. The upper bound is left to DataManager,
            // whose null result becomes snapshot-not-found.
            if (index < 0) throw new NumberFormatException();
            return index;
        } catch (NumberFormatException e) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.invalid-index")));
            return -1;
        }
    }
    
    /**
     * Loads one serialized snapshot, deserializes it into a fresh inventory with no holder and a
     * localized title, and opens that inventory for the viewer.
     */
    private void openHistorySnapshot(Player player, String playerName, String type, int index) {
        String snapshotData = dataManager.getSnapshot(playerName, type, index);
        if (snapshotData == null) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.snapshot-not-found")));
            return;
        }
        
        try {
            // Inventory snapshots get 45 slots, five rows of nine, and ender chest snapshots get
            // 27, three rows. Any other type string also gets 27 slots and the ender chest title.
            int size = type.equals("inventory") ? 45 : 27;
            String titleKey = type.equals("inventory") ? "gui.history-inventory-title" : "gui.history-enderchest-title";
            
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", playerName);
            String title = plugin.getLanguageManager().getMessage(titleKey, placeholders);
            
            Inventory inventory = Bukkit.createInventory(null, size, IString.color(title));
            ISerializer.deserializerInventory(inventory, snapshotData);
            
            IInventory.openInventory(inventory, player);
        } catch (Exception e) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.snapshot-open-failed")));
            plugin.sendError("打开快照失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Curios snapshots are flattened into one ordered list of items, rather than restored slot by
     * slot, and are shown through CuriosHistoryInterface.
     */
    private void openCuriosHistorySnapshot(Player player, String playerName, int index) {
        String snapshotData = dataManager.getSnapshot(playerName, "curios", index);
        if (snapshotData == null) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.snapshot-not-found")));
            return;
        }
        
        try {
            // 解析快照数据：可能是单个数据，也可能是用|||分隔的多个数据
            List<ItemStack> items = new ArrayList<>();
            
            // The separated form is detected by substring. split needs each pipe escaped because |
            // means alternation in a regular expression, so "A|||B" yields the batches A and B,
            // with A's items appended first.
            if (snapshotData.contains("|||")) {
                // 多个数据批次，按顺序合并
                String[] batches = snapshotData.split("\\|\\|\\|");
                
                // 按批次顺序处理
                for (String batchData : batches) {
                    // Empty pieces, such as the one before a leading separator, are skipped
                    // instead of being deserialized.
                    if (!batchData.isEmpty()) {
                        // Each batch is read into a 54-slot scratch inventory, the largest chest
                        // size, and only its non-empty slots are kept, so gaps between items
                        // disappear from the list.
                        Inventory tempInventory = Bukkit.createInventory(null, 54);
                        ISerializer.deserializerInventory(tempInventory, batchData);
                        
                        // 按顺序添加这个批次的物品
                        for (int i = 0; i < 54; i++) {
                            ItemStack item = tempInventory.getItem(i);
                            if (!IItem.isEmpty(item)) {
                                items.add(item);
                            }
                        }
                    }
                }
            } else {
                // 单个数据批次，直接反序列化
                Inventory tempInventory = Bukkit.createInventory(null, 54);
                ISerializer.deserializerInventory(tempInventory, snapshotData);
                
                // 按顺序添加所有物品
                for (int i = 0; i < 54; i++) {
                    ItemStack item = tempInventory.getItem(i);
                    if (!IItem.isEmpty(item)) {
                        items.add(item);
                    }
                }
            }
            
            // If no batch held any item, nothing is opened.
            if (items.isEmpty()) {
                player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.curios-snapshot-empty")));
                return;
            }
            
            CuriosHistoryInterface gui = new CuriosHistoryInterface(player, items, playerName, plugin);
            IInventory.openInventory(gui, player);
        } catch (Exception e) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.snapshot-open-failed")));
            plugin.sendError("打开饰品栏快照失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 处理手动保存存档命令
     * 
     * @param player 操作玩家
     */
    private void handleSave(Player player) {
        // Operator only, and it saves a snapshot of the sender alone. The success message is sent
        // once savePlayerSnapshot returns without throwing.
        if (!player.isOp()) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return;
        }
        
        // 手动保存存档
        plugin.savePlayerSnapshot(player);
        
        // 发送成功消息
        player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.manual-save-success")));
    }
}
