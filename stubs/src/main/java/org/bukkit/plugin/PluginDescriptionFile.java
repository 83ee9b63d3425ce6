/* Stand-in for the Bukkit API's PluginDescriptionFile (no server can run here): a plug-in's plugin.yml.
   Read with SnakeYAML directly, as permission names hold dots that a configuration path would split. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> depend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml().load(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException("plugin.yml is not valid YAML: " + e.getMessage());
        }
        if (!(loaded instanceof Map)) {
            throw new InvalidDescriptionException("plugin.yml is not a map");
        }
        Map<?, ?> map = (Map<?, ?>) loaded;
        // Unlike Bukkit, this stub only checks that a name is present and does not reject names
        // with characters outside letters, digits, space, underscore, dot and hyphen.
        name = required(map, "name");
        main = required(map, "main");
        // A missing version gives an empty string in this stub, unlike Bukkit, which rejects a
        // plugin.yml with no version.
        version = map.get("version") == null ? "" : String.valueOf(map.get("version"));
        depend = strings(map.get("depend"));
        if (map.get("commands") instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) map.get("commands")).entrySet()) {
                Map<String, Object> details = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map) {
                    for (Map.Entry<?, ?> d : ((Map<?, ?>) entry.getValue()).entrySet()) {
                        details.put(String.valueOf(d.getKey()), d.getValue());
                    }
                }
                commands.put(String.valueOf(entry.getKey()), details);
            }
        }
        if (map.get("permissions") instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) map.get("permissions")).entrySet()) {
                Object def = entry.getValue() instanceof Map ? ((Map<?, ?>) entry.getValue()).get("default") : null;
                // A permission with no default: gets op here; Bukkit instead takes the file's
                // default-permission key, which is itself op when absent.
                permissionDefaults.put(String.valueOf(entry.getKey()), def == null ? "op" : String.valueOf(def));
            }
        }
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null || String.valueOf(value).isEmpty()) {
            throw new InvalidDescriptionException("plugin.yml has no " + key);
        }
        return String.valueOf(value);
    }

    /** A YAML list or a single value as a list of strings. */
    public static List<String> strings(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof List) {
            for (Object o : (List<?>) value) {
                list.add(String.valueOf(o));
            }
        } else if (value != null) {
            list.add(String.valueOf(value));
        }
        return list;
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public List<String> getDepend() {
        return Collections.unmodifiableList(depend);
    }

    /** Command name to its details (description, usage, aliases). */
    public Map<String, Map<String, Object>> getCommands() {
        return Collections.unmodifiableMap(commands);
    }

    /** Stand-in only: permission name to its `default:` (true, false, op, not op). */
    public Map<String, String> getPermissionDefaults() {
        return Collections.unmodifiableMap(permissionDefaults);
    }
}
