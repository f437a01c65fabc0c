/*
 * Configuration store addressed by string paths, with load and save for persistence, typed getters
 * that take a default argument, and set and contains for edits.
 */
package com.calrevia.plugin.api;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface ConfigurationAdapter {
    void load();
    void save();
    File getDataFolder();
    
    Object get(String path);
    String getString(String path, String def);
    int getInt(String path, int def);
    boolean getBoolean(String path, boolean def);
    List<String> getStringList(String path);
    Map<String, Object> getSection(String path);
    
    void set(String path, Object value);
    boolean contains(String path);
}
