// Stand-in for the Bukkit API (not served by any registry): only the members that the project calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String body = new Yaml(dumper).dump(toMap());
        if (options().header() == null)
            return body;
        StringBuilder header = new StringBuilder();
        for (String line : options().header().split("\\n"))
            header.append("# ").append(line).append('\n');
        return header + body;
    }

    @Override
    public void loadFromString(String contents) {
        map.clear();
        Object loaded = new Yaml().load(contents);
        if (loaded instanceof Map<?, ?> values)
            values.forEach((key, value) -> set(String.valueOf(key), value));
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | RuntimeException e) {
            // as the host does: a file that can't be read gives an empty configuration
        }
        return config;
    }
}
