// Stand-in for the Bukkit API: a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {

    private final Map<String, Object> yaml;

    public PluginDescriptionFile(Map<String, Object> yaml) {
        this.yaml = yaml;
    }

    public PluginDescriptionFile(InputStream in) throws IOException {
        try (in) {
            // Nothing is checked, so a missing name, version or main reads as the text null;
            // Bukkit rejects such a file with InvalidDescriptionException.
            this.yaml = new Yaml().load(in);
        }
    }

    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    @SuppressWarnings("unchecked")
    public List<String> getDepend() {
        return (List<String>) yaml.getOrDefault("depend", List.of());
    }

    /** Each command's name and its usage. */
    @SuppressWarnings("unchecked")
    public Map<String, String> getCommandUsages() {
        var commands = (Map<String, Map<String, Object>>) yaml.getOrDefault("commands", Map.of());
        var usages = new LinkedHashMap<String, String>();
        commands.forEach((name, entry) -> usages.put(name,
                String.valueOf(entry == null ? "/" + name : entry.getOrDefault("usage", "/" + name))));
        return usages;
    }
}
