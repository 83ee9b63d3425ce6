/* Stand-in for the Bukkit API's ConsoleCommandSender (no server can run here): the server console. */
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
