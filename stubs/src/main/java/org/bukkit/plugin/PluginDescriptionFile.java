// Stand-in for a plug-in's plugin.yml: name, version, main class and commands.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> data;
    private final Map<String, Command> commands = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream in) {
        data = new Yaml().load(in);
        ((Map<String, Map<String, Object>>) data.getOrDefault("commands", Map.of())).forEach((name, command) ->
                commands.put(name, new Command(name, String.valueOf(command.getOrDefault("usage", "/" + name)),
                        (List<String>) command.getOrDefault("aliases", List.of()))));
    }

    /**
     * A missing key gives the text "null" here, while Bukkit refuses a plugin.yml without a name,
     * version or main class.
     */
    public String getName() { return String.valueOf(data.get("name")); }
    public String getVersion() { return String.valueOf(data.get("version")); }
    public String getMain() { return String.valueOf(data.get("main")); }

    /** The command by its name or one of its aliases, or null. */
    public Command getCommand(String label) {
        return commands.values().stream()
                .filter(c -> c.getName().equalsIgnoreCase(label) || c.getAliases().contains(label.toLowerCase()))
                .findFirst().orElse(null);
    }
}
