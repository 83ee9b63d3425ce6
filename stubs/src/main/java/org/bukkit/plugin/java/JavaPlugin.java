/* Stand-in for the Bukkit API's JavaPlugin (no server can run here): the base class of a plug-in's main class.
   The stand-in server creates it (after JavaPlugin.prepare) and enables and disables it. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_20_R1.CraftServer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private static final ThreadLocal<Object[]> SETUP = new ThreadLocal<>();

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    /** URL of the folder or jar root that holds the plug-in's plugin.yml; resources are looked up below it. */
    private final String resourceBase;
    private final Logger logger;
    private volatile boolean enabled;
    private FileConfiguration config;

    /** Stand-in only: the server calls this on the thread that then creates the plug-in's main class. */
    public static void prepare(Server server, PluginDescriptionFile description, File dataFolder, String resourceBase) {
        SETUP.set(new Object[] {server, description, dataFolder, resourceBase});
    }

    protected JavaPlugin() {
        Object[] setup = SETUP.get();
        if (setup == null) {
            throw new IllegalStateException("JavaPlugin requires the server to create it");
        }
        SETUP.remove();
        server = (Server) setup[0];
        description = (PluginDescriptionFile) setup[1];
        dataFolder = (File) setup[2];
        resourceBase = (String) setup[3];
        logger = CraftServer.consoleLogger(description.getName());
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    public final Server getServer() {
        return server;
    }

    /** Prints as `[console] [Name] message` (level shown when not INFO). */
    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Stand-in only (used by the server): sets the flag, then calls onEnable or onDisable. */
    public final void setEnabled(boolean enable) {
        if (enabled != enable) {
            enabled = enable;
            if (enable) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    /** A command of this plug-in's plugin.yml (name or alias, any case), or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public InputStream getResource(String filename) {
        try {
            URLConnection connection = new URL(resourceBase + filename).openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** `<data folder>/config.yml`, loaded once, with the jar's config.yml as defaults. */
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                loaded.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException e) {
                logger.warning("Could not read the default config.yml: " + e);
            }
        }
        config = loaded;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
