/* Stand-in for YukinoaAPI's IRegister (the library is not served): only the members SeekInventory calls. */
package pers.tany.yukinoaapi.interfacepart.register;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class IRegister {
    private IRegister() {
    }

    /** Sets the executor of the plug-in's command of that name (from plugin.yml); does nothing if it has none. */
    public static void registerCommands(JavaPlugin plugin, String name, CommandExecutor executor) {
        PluginCommand command = plugin.getCommand(name);
        if (command != null) command.setExecutor(executor);
    }

    public static void registerEvents(Plugin plugin, Listener listener) {
        Bukkit.getPluginManager().registerEvents(listener, plugin);
    }
}
