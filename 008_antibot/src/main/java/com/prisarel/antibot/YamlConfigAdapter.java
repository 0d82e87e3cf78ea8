/*
 * Adapts Bukkit YAML configuration to the ServerBridge interface, taking each config as a plain
 * Object and casting it to FileConfiguration through getConfig before every read or write.
 * toNative loads a file as UTF-8 into a new YamlConfiguration, which the other methods then query
 * or change, and saveTo writes it back. Checked exceptions from loading and saving leave as
 * unchecked ones through sneakyThrow.
 */
package com.prisarel.antibot;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.OpenOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

class YamlConfigAdapter implements ServerBridge {

    /**
     * Used only to reach the data folder of its core in getDataFolder.
     */
    final AntiBotPlugin2 settings;

    YamlConfigAdapter(AntiBotPlugin2 settings) {
        this.settings = settings;
    }

    @Override
    public Object getValue(Object configObj, String key) {
        FileConfiguration config = getConfig(configObj);
        return config.get(key);
    }

    @Override
    public void setValue(Object configObj, String key, Object value) {
        FileConfiguration config = getConfig(configObj);
        config.set(key, value);
    }

    // Writes the given text as the configuration header
    @Override
    public void clearValue(Object configObj, String key) {
        FileConfiguration config = getConfig(configObj);
        config.options().header(key);
    }

    @Override
    public Set<String> getKeys2(Object configObj, String key) {
        FileConfiguration config = getConfig(configObj);
        ConfigurationSection section = config.getConfigurationSection(key);
        // keysDeep is 0, so only the section's direct child keys are listed; a missing section
        // gives a new empty set instead of null.
        if (section != null)
            return section.getKeys(keysDeep != 0);
        return new HashSet<>();
    }

    @Override
    public boolean hasKey(Object configObj, String key) {
        FileConfiguration config = getConfig(configObj);
        return config.isSet(key);
    }

    @Override
    public File getDataFolder() {
        return settings.core.getDataFolder();
    }

    @Override
    public Object toNative(File origin) {
        try {
            YamlConfiguration data = new YamlConfiguration();
            // noOptions is 0, so the array is empty and the file opens with default options.
            try (BufferedInputStream stream = FileUtils4.newBufferedInput(origin, new OpenOption[noOptions])) {
                try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                    data.load(reader);
                    // Returning inside both try-with-resources blocks still closes the reader and
                    // then the stream first.
                    return data;
                }
            }
        } catch (Throwable t) {
            // Any failure, including I/O and YAML parse errors, leaves unchecked.
            throw sneakyThrow(t);
        }
    }

    @Override
    public FileConfiguration getConfig(Object configObj) {
        // A value that is not a FileConfiguration fails here with ClassCastException.
        return (FileConfiguration) configObj;
    }

    @Override
    public List<?> readList(Object configObj, String key, List<?> defArr) {
        FileConfiguration config = getConfig(configObj);
        if (!hasKey(configObj, key))
            return defArr;
        return config.getList(key, defArr);
    }

    @Override
    public List<String> mergeList(Object configObj, String key, List<String> defArr) {
        FileConfiguration config = getConfig(configObj);
        // defArr is used only when the key is unset; a present key returns the stored string list
        // without it.
        if (!hasKey(configObj, key))
            return defArr;
        return config.getStringList(key);
    }

    @Override
    public void saveTo(Object configObj, File file) {
        FileConfiguration config = getConfig(configObj);
        try {
            config.save(file);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked after erasure, so the checked exception is thrown unchanged; the
        // return type lets callers write throw.
        throw (T) thrown;
    }

    /**
     * ~5 + 1 is -5, and 0 shifted either way stays 0, so this is 0.
     */
    static int noOptions = 0 >>> 5 | 0 << ~5 + 1;
    /**
     * Also 0, since masking with ~0 keeps every bit.
     */
    static int keysDeep = (0 >>> 1 | 0 << ~1 + 1) & ~0;
}
