/* Stand-in for the Bukkit API's PluginCommand (no server can run here): a command declared in a plugin.yml,
   with the executor and tab completer the plug-in sets. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, Plugin owner) {
        super(name, usage);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Runs the command; false when it failed (usage already sent). */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled plugin gets a message and false here, where Bukkit throws a CommandException
        // instead.
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + owner.getName() + " - plugin is disabled.");
            return false;
        }
        // This stub skips the command's permission test and lets an executor's exception escape
        // unwrapped. Bukkit tests the permission first and wraps executor failures in a
        // CommandException.
        boolean ok = executor != null && executor.onCommand(sender, this, label, args);
        if (!ok) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return ok;
    }

    /** Completions for the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = null;
        if (completer != null) {
            result = completer.onTabComplete(sender, this, alias, args);
        } else if (executor instanceof TabCompleter) {
            result = ((TabCompleter) executor).onTabComplete(sender, this, alias, args);
        }
        if (result != null) {
            return result;
        }
        // The fallback differs from Bukkit's. Bukkit returns an empty list when there are no
        // arguments, lists only players the sender can see, and sorts names case-insensitively.
        // This stub lists every online player, filtered only by prefix.
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                names.add(player.getName());
            }
        }
        return names;
    }
}
