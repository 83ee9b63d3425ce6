/* Stand-in for the Bukkit API's TabCompleter (no server can run here): completes a plug-in command's arguments. */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    /** Null lets the server offer online player names. */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
