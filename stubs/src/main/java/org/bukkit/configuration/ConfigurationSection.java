/* Stand-in for Bukkit's ConfigurationSection (the Bukkit API is not served): a view of one map in a configuration's tree,
   with dotted paths walking nested maps and lookups falling back to the root's defaults chain. Only the members callers use. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigurationSection {
    /** The root configuration; {@code this} for a Configuration. */
    protected final Configuration root;
    /** Full path of this section from the root ("" for the root). */
    protected final String fullPath;
    /** The values of this section: nested sections are LinkedHashMap<String, Object>. */
    protected final Map<String, Object> map;

    ConfigurationSection(Configuration root, String fullPath, Map<String, Object> map) {
        this.root = root == null ? (Configuration) this : root;
        this.fullPath = fullPath;
        this.map = map;
    }

    private String full(String path) {
        return fullPath.isEmpty() ? path : fullPath + "." + path;
    }

    /** The value at the path in this tree only (no defaults), or null. */
    Object own(String path) {
        Map<String, Object> cur = map;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = cur.get(parts[i]);
            if (!(next instanceof Map)) return null;
            cur = asMap(next);
        }
        return cur.get(parts[parts.length - 1]);
    }

    /** The value at the path here, else in the defaults chain, else null. */
    Object find(String path) {
        Object v = own(path);
        if (v != null) return v;
        Configuration d = root.defaults;
        return d == null ? null : d.find(full(path));
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object v = find(path);
        return v == null || v instanceof Map ? def : v.toString();
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (find(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    public boolean getBoolean(String path, boolean def) {
        return find(path) instanceof Boolean b ? b : def;
    }

    public int getInt(String path, int def) {
        return find(path) instanceof Number n ? n.intValue() : def;
    }

    /** Sets the value at the path, creating the maps on the way; null removes it. */
    public void set(String path, Object value) {
        Map<String, Object> cur = map;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = cur.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                cur.put(parts[i], next);
            }
            cur = asMap(next);
        }
        String last = parts[parts.length - 1];
        if (value == null) cur.remove(last);
        else cur.put(last, normalize(value));
    }

    /** Whether the path has a value in this tree (or, when the root copies defaults, in its defaults). */
    public boolean isSet(String path) {
        return root.copiesDefaults() ? find(path) != null : own(path) != null;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    /** Copies maps (and maps inside lists) into string-keyed LinkedHashMaps; a section becomes a copy of its map. */
    static Object normalize(Object value) {
        if (value instanceof ConfigurationSection s) value = s.map;
        if (value instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (e.getValue() != null) out.put(String.valueOf(e.getKey()), normalize(e.getValue()));
            }
            return out;
        }
        if (value instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            for (Object o : l) out.add(normalize(o));
            return out;
        }
        return value;
    }
}
