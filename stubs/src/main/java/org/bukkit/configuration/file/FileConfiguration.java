package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Paper's server API, not the real one: a YAML file read by dotted paths.
 */
public final class FileConfiguration {
    private final Map<?, ?> root;

    private FileConfiguration(Map<?, ?> root) {
        this.root = root;
    }

    public static FileConfiguration load(Path file) {
        if (!Files.exists(file)) {
            return new FileConfiguration(Map.of());
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            Map<?, ?> root = new Yaml().load(reader);
            return new FileConfiguration(root == null ? Map.of() : root);
        } catch (IOException exception) {
            // A read error escapes here as UncheckedIOException, where
            // YamlConfiguration.loadConfiguration logs it and returns an empty configuration.
            throw new UncheckedIOException(exception);
        }
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> section ? section.get(key) : null;
        }
        return value;
    }
}
