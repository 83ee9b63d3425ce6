/* Stand-in for the Bukkit API's Plugin (no server can run here): what bStats, the other stand-ins and the server
   call on a plug-in. JavaPlugin is its implementation. */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;


public interface Plugin {
    File getDataFolder();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    String getName();

    boolean isEnabled();

    /** A file inside the plug-in's jar (or class folder), or null. */
    InputStream getResource(String filename);
}
