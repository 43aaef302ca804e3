// Stand-in for Bukkit's YAML configuration: loads a file or reader; a missing or broken file loads empty.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /**
     * Any failure, including a missing file or broken YAML, gives an empty configuration without
     * logging, unlike Bukkit, which logs read and syntax errors.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (Exception e) {
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        // A YAML syntax error throws out of this overload, while Bukkit logs it and returns an
        // empty configuration.
        Object data = new Yaml().load(reader);
        if (data instanceof Map<?, ?> map) map.forEach((key, value) -> config.root.put(String.valueOf(key), value));
        return config;
    }
}
