/*
 * Suggests completions for the main command. The first word offers the subcommands that
 * Commands.handleCommand would run for this sender, judged by the same permission, operator and
 * Curios checks; the console gets help and reload only. The second word offers online player
 * names for the subcommands that take a player. Suggestions pass through a case-insensitive prefix
 * filter.
 */
package com.caldato.seekinventory.command;

import com.caldato.seekinventory.SeekInventory;
import com.caldato.seekinventory.curios.CuriosSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class SeekTabComplete implements TabCompleter {

    /**
     * Subcommands whose second word is a player name.
     */
    private static final List<String> PLAYER_ARG_COMMANDS = Arrays.asList(
            "inv", "end", "curios", "timeinv", "timeend", "timecurios", "openinv", "openend", "opencurios");

    /**
     * Takes the plugin as the other command classes do; the suggestions need nothing from it.
     */
    public SeekTabComplete(SeekInventory plugin) {
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return filter(getSubcommands(sender), args[0]);
        }
        // Lowercased because handleCommand routes case-insensitively.
        String sub = args[0].toLowerCase();
        if (args.length == 2 && PLAYER_ARG_COMMANDS.contains(sub) && getSubcommands(sender).contains(sub)) {
            return playerNames(args[1]);
        }
        return Collections.emptyList();
    }

    /**
     * Mirrors the checks of each handler: si.open for views, si.check for check, operator or
     * si.check for checkid, operator for the rest; the Curios entries only when Curios is present.
     */
    private List<String> getSubcommands(CommandSender sender) {
        List<String> subs = new ArrayList<>();
        subs.add("help");
        if (sender.isOp()) {
            subs.add("reload");
        }
        // The console may run only help and reload.
        if (!(sender instanceof Player)) {
            return subs;
        }
        boolean curios = CuriosSupport.isAvailable();
        if (sender.hasPermission("si.open")) {
            subs.addAll(Arrays.asList("inv", "end"));
            if (curios) subs.add("curios");
        }
        if (sender.hasPermission("si.check")) {
            subs.add("check");
        }
        if (sender.isOp() || sender.hasPermission("si.check")) {
            subs.add("checkid");
        }
        if (sender.isOp()) {
            subs.addAll(Arrays.asList("delete", "save", "timeinv", "timeend", "openinv", "openend"));
            if (curios) subs.addAll(Arrays.asList("timecurios", "opencurios"));
        }
        return subs;
    }

    /**
     * Online player names starting with the input, ignoring case; InvTabComplete uses it too.
     */
    static List<String> playerNames(String input) {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return filter(names, input);
    }

    private static List<String> filter(List<String> options, String input) {
        String lower = input.toLowerCase();
        return options.stream()
                .filter(option -> option.toLowerCase().startsWith(lower))
                .collect(Collectors.toList());
    }
}
