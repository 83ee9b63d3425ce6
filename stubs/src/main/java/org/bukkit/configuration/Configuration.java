/* Stand-in for Bukkit's Configuration (the Bukkit API is not served): a root section that may have a default configuration,
   itself possibly with defaults, so lookups chain. Only the members callers use. */
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

public class Configuration extends ConfigurationSection {
    Configuration defaults;

    public Configuration() {
        super(null, "", new LinkedHashMap<>());
    }

    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }


    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new Configuration();
        defaults.set(path, value);
    }

    /** Whether values of the defaults count as set and are written out on save; false unless options say so. */
    protected boolean copiesDefaults() {
        return false;
    }

    /** The values to write: this tree, plus the defaults' missing values when defaults are copied. */
    protected Map<String, Object> valuesToSave() {
        Map<String, Object> out = asMap(normalize(map));
        if (copiesDefaults() && defaults != null) mergeMissing(out, defaults.valuesOf());
        return out;
    }

    private Map<String, Object> valuesOf() {
        Map<String, Object> out = asMap(normalize(map));
        if (defaults != null) mergeMissing(out, defaults.valuesOf());
        return out;
    }

    private static void mergeMissing(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            Object mine = into.get(e.getKey());
            if (mine == null) into.put(e.getKey(), e.getValue());
            else if (mine instanceof Map && e.getValue() instanceof Map) mergeMissing(asMap(mine), asMap(e.getValue()));
        }
    }

    /** Replaces this tree's values by the given map's. */
    protected void replaceValues(Map<?, ?> values) {
        map.clear();
        if (values != null) map.putAll(asMap(normalize(values)));
    }
}
