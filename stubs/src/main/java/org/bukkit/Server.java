/* Stand-in for the Bukkit API's Server (no server can run here): what the plug-in, bStats and the other stand-ins
   ask of the server. Implemented by the stand-in server's CraftServer; Bukkit is its static facade. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getVersion();

    boolean getOnlineMode();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    /** Exact name (any case) first, else the online player whose name starts with it. */
    Player getPlayer(String name);

    Player getPlayerExact(String name);

    /** Offline-mode UUID from the name, or the online player. */
    OfflinePlayer getOfflinePlayer(String name);

    /** Every player with a data file in world/playerdata (online ones as their Player). */
    OfflinePlayer[] getOfflinePlayers();

    List<World> getWorlds();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    PluginCommand getPluginCommand(String name);

    ConsoleCommandSender getConsoleSender();

    int broadcastMessage(String message);

    /** A CHEST inventory; size a multiple of 9 from 9 to 54. */
    Inventory createInventory(InventoryHolder holder, int size);

    Inventory createInventory(InventoryHolder holder, int size, String title);

    boolean isPrimaryThread();

    Logger getLogger();
}
