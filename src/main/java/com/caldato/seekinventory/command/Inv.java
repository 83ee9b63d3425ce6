/*
 * Handles the inventory-view command by running all checks off the calling thread, then opening a
 * live view for an online target or a snapshot view for an offline one. Checks run in a fixed
 * order: permission, console sender, argument count, self-target, then target lookup. Each failing
 * check sends one localized message and stops.
 */
package com.caldato.seekinventory.command;

import com.caldato.seekinventory.SeekInventory;
import com.caldato.seekinventory.gui.OfflineInterface;
import com.caldato.seekinventory.gui.OnlineInterface;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pers.tany.yukinoaapi.interfacepart.inventory.IInventory;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.player.IPlayer;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

public class Inv implements CommandExecutor {
    private final SeekInventory plugin;
    
    public Inv(SeekInventory plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // 异步执行命令
        IScheduler.runAsync(plugin, new Runnable() {
            @Override
            public void run() {
                handleInvCommand(sender, args);
            }
        });
        
        // Returned before the scheduled task runs, so Bukkit never shows the command's usage text
        // and every reply comes from handleInvCommand.
        return true;
    }
    
    /**
     * 处理 /inv 命令
     */
    private void handleInvCommand(CommandSender sender, String[] args) {
        // 检查权限
        if (!sender.hasPermission("si.open")) {
            // Permission is tested before the console check, so a console without si.open gets the
            // no-permission message.
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return;
        }
        
        // 检查是否为玩家（控制台、命令方块等均不可用）
        if (!(sender instanceof Player)) {
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.console-only")));
            return;
        }
        
        Player player = (Player) sender;
        
        // 检查参数
        if (args.length != 1) {
            // Exactly one argument, the target name, is accepted; none, or two or more, all get
            // the usage message.
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.inv-usage")));
            return;
        }
        
        // The online lookup below runs first, so a name that is both online and known offline
        // always gets the live interface.
        String targetName = args[0];
        
        // 不能查看自己
        if (targetName.equals(player.getName())) {
            // Reached only on an exact, case-sensitive match, so the sender's own name typed in
            // other case passes this check.
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.cannot-open-self")));
            return;
        }
        
        // 检查目标玩家是否在线
        if (IPlayer.hasOnlinePlayer(targetName)) {
            // 在线玩家 - 使用实时GUI
            OnlineInterface onlineInterface = new OnlineInterface(player, Bukkit.getPlayer(targetName), plugin);
            IInventory.openInventory(onlineInterface, player);
        } else if (IPlayer.hasOfflinePlayer(targetName)) {
            // 离线玩家 - 使用快照GUI
            OfflineInterface offlineInterface = new OfflineInterface(player, Bukkit.getOfflinePlayer(targetName), plugin);
            offlineInterface.open();
        } else {
            // 玩家不存在
            Map<String, String> placeholders = new HashMap<>();
            // Neither lookup found the name, so it is echoed back through the player placeholder.
            placeholders.put("player", targetName);
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.player-not-found", placeholders)));
        }
    }
}
