/* Stand-in for the Bukkit API's CommandExecutor (no server can run here): runs a plug-in command. */
package org.bukkit.command;

public interface CommandExecutor {
    /** False makes the server send the command's usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
