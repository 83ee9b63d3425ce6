/* Stand-in for the Bukkit API's Plugin (no server can run here): what bStats, the other stand-ins and the server
   call on a plug-in. JavaPlugin is its implementation. */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    File getDataFolder();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    String getName();

    Server getServer();

    boolean isEnabled();

    FileConfiguration getConfig();

    void reloadConfig();

    InputStream getResource(String filename);

    void onEnable();

    void onDisable();
}
