/* Stand-in for the Bukkit API's CommandSender (no server can run here): the console or a player. */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean isOp();

    /** Ops have every permission; others the ones granted to them or declared `default: true` in a plugin.yml. */
    boolean hasPermission(String permission);
}
