/* Stand-in for the Bukkit API's PluginManager (no server can run here): listeners, events and enabled plug-ins.
   Implemented by the stand-in server's CraftPluginManager. */
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers every @EventHandler method of the listener (private ones included) for an enabled plug-in. */
    void registerEvents(Listener listener, Plugin plugin);

    void disablePlugin(Plugin plugin);

    Plugin[] getPlugins();
}
