package com.calrevia.plugin.config;

import com.calrevia.plugin.api.ConfigurationAdapter;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * ConfigurationAdapter over one YAML file. Paths are dotted, so "fallback.servers-fallback-disabled.mode"
 * walks three nested sections. Read and write errors are thrown, for the caller to report.
 */
public class YamlConfigurationAdapter implements ConfigurationAdapter {

    private final File file;
    private Map<String, Object> root = new LinkedHashMap<>();

    public YamlConfigurationAdapter(File file) {
        this.file = file;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void load() {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object loaded = new Yaml().load(reader);
            // An empty file holds no document; anything but a mapping at the top is an error.
            if (loaded != null && !(loaded instanceof Map)) {
                throw new IllegalStateException(file + " does not hold a YAML mapping");
            }
            root = loaded == null ? new LinkedHashMap<>() : (Map<String, Object>) loaded;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void save() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(root, writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public File getDataFolder() {
        return file.getAbsoluteFile().getParentFile();
    }

    /**
     * The section holding the last key of the path, or null when a section on the way is missing.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> parentOf(String path, boolean create) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.get(keys[i]);
            if (!(child instanceof Map)) {
                if (!create) return null;
                child = new LinkedHashMap<String, Object>();
                section.put(keys[i], child);
            }
            section = (Map<String, Object>) child;
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @Override
    public Object get(String path) {
        Map<String, Object> parent = parentOf(path, false);
        return parent != null ? parent.get(lastKey(path)) : null;
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        // Any scalar is given as its text, so "debug: false" reads as "false".
        if (value == null || value instanceof Map || value instanceof List) {
            return def;
        }
        return String.valueOf(value);
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public List<String> getStringList(String path) {
        Object value = get(path);
        if (!(value instanceof List)) {
            return null;
        }
        List<String> result = new ArrayList<>();
        for (Object item : (List<?>) value) {
            result.add(String.valueOf(item));
        }
        return result;
    }

    /**
     * Null when the key is absent; an empty map when the key is there with nothing under it.
     * Values keep their YAML types.
     */
    @Override
    public Map<String, Object> getSection(String path) {
        if (!contains(path)) {
            return null;
        }
        Map<String, Object> section = new LinkedHashMap<>();
        Object value = get(path);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                section.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        return section;
    }

    @Override
    public void set(String path, Object value) {
        parentOf(path, true).put(lastKey(path), value);
    }

    @Override
    public boolean contains(String path) {
        Map<String, Object> parent = parentOf(path, false);
        return parent != null && parent.containsKey(lastKey(path));
    }
}
