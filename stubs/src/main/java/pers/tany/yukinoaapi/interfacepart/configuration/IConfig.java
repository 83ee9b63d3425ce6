/* Stand-in for YukinoaAPI's IConfig (the library is not served): only the members SeekInventory calls.
   Files live under the plug-in's data folder; folder "" is the data folder itself. */
package pers.tany.yukinoaapi.interfacepart.configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class IConfig {
    private IConfig() {
    }

    private static File file(Plugin plugin, String folder, String fileName) {
        File dir = folder == null || folder.isEmpty() ? plugin.getDataFolder() : new File(plugin.getDataFolder(), folder);
        return new File(dir, fileName);
    }

    /** The configuration in {@code <data folder>/<folder>/<name>.yml}, or null when it is missing or unreadable. */
    public static YamlConfiguration loadConfig(Plugin plugin, String folder, String name) {
        File file = file(plugin, folder, name + ".yml");
        if (!file.isFile()) return null;
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
            return config;
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning("Cannot load " + file + ": " + e.getMessage());
            return null;
        }
    }

    /** Creates {@code <data folder>/<folder>} (and the data folder) if missing. */
    public static void createDir(Plugin plugin, String folder) {
        file(plugin, folder, "").mkdirs();
    }

    /**
     * Copies the jar's resource {@code folder/fileName} (or {@code fileName} when folder is "") to the same path under the
     * data folder, when the file is absent or overwrite is set. Returns false when the jar has no such resource.
     */
    public static boolean createResource(Plugin plugin, String folder, String fileName, boolean overwrite) {
        String path = folder == null || folder.isEmpty() ? fileName : folder + "/" + fileName;
        File target = file(plugin, folder, fileName);
        try (InputStream in = plugin.getResource(path)) {
            if (in == null) return false;
            if (overwrite || !target.exists()) {
                Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            plugin.getLogger().warning("Cannot write " + target + ": " + e.getMessage());
            return false;
        }
    }
}
