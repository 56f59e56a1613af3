// Stand-in for the Bukkit API: a plug-in's config.yml, read with SnakeYAML.
package org.bukkit.configuration.file;

import java.util.List;
import java.util.Map;

/** The top-level keys of a YAML file. */
public final class FileConfiguration {

    private final Map<?, ?> values;

    public FileConfiguration(Map<?, ?> values) {
        this.values = values == null ? Map.of() : values;
    }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }

    public long getLong(String path, long def) {
        return values.get(path) instanceof Number number ? number.longValue() : def;
    }

    /** The list's entries that are maps; none when the key isn't a list. */
    public List<Map<?, ?>> getMapList(String path) {
        return values.get(path) instanceof List<?> list
                ? list.stream().filter(Map.class::isInstance).<Map<?, ?>>map(Map.class::cast).toList()
                : List.of();
    }
}
