// Stand-in for the Bukkit API type of this name (Bukkit/Spigot is not served); written from the calls of 002_plugin.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Top-level settings by key, as SimpleLobby keeps them.
 */
public abstract class FileConfiguration {
    protected Map<String, Object> values = new LinkedHashMap<>();

    public String getString(String path) {
        Object value = values.get(path);
        return value != null ? value.toString() : null;
    }

    public double getDouble(String path) {
        Object value = values.get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public void set(String path, Object value) {
        values.put(path, value);
    }

    public boolean contains(String path) {
        return values.containsKey(path);
    }
}
