/*
 * Suggests online player names for the one argument of the inventory-view command, only to
 * senders with si.open, the permission the command itself checks first.
 */
package com.caldato.seekinventory.command;

import com.caldato.seekinventory.SeekInventory;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class InvTabComplete implements TabCompleter {
    /**
     * Takes the plugin as the other command classes do; the suggestions need nothing from it.
     */
    public InvTabComplete(SeekInventory plugin) {
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1 || !sender.hasPermission("si.open")) {
            return Collections.emptyList();
        }
        return SeekTabComplete.playerNames(args[0]);
    }
}
