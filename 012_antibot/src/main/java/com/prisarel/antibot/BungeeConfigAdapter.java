/*
 * Adapts BungeeCord YAML configuration to the ConfigState operations. Every method takes an opaque
 * config handle and casts it through toNative before reading or writing keys, so callers must pass
 * the Configuration objects that loadFile returns; any other object fails with ClassCastException.
 * Files are loaded and saved with the YAML provider, and the data folder comes from the plugin's
 * platform.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

class BungeeConfigAdapter implements ConfigState {

    final PluginInstance plugin;

    BungeeConfigAdapter(PluginInstance plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean containsKey(Object configObject, String key) {
        Configuration config = toNative(configObject);
        return config.get(key, null) != null;
    }

    @Override
    public Set<String> readStringSet(Object configObject, String key) {
        Configuration config = toNative(configObject);
        // An empty key lists the root's keys, and any other key lists the keys of that section.
        Collection rawKeys = key.isEmpty() ? config.getKeys() : config.getSection(key).getKeys();
        // Empty key names are dropped before the keys are copied into a new HashSet.
        rawKeys.removeIf((Predicate<String>) String::isEmpty);
        return new HashSet<>(rawKeys);
    }

    @Override
    public List<String> listStrings(Object configObject, String key, List<String> def) {
        try {
            Configuration config = toNative(configObject);
            // A value that is not a List, or a handle that fails the cast, gives back def; list
            // elements are not checked to be strings.
            Object value = config.get(key, def);
            return value instanceof List ? (List) value : def;
        } catch (ClassCastException e) {
            return def;
        }
    }

    @Override
    public List<?> readObjectList(Object configObject, String key, List<?> def) {
        Configuration config = toNative(configObject);
        return config.getList(key, def);
    }

    @Override
    public Object readValue(Object configObject, String key) {
        Configuration config = toNative(configObject);
        return config.get(key);
    }

    @Override
    public void writeValue(Object configObject, String key, Object value) {
        Configuration config = toNative(configObject);
        config.set(key, value);
    }

    @Override
    public Configuration toNative(Object configObject) {
        return (Configuration) configObject;
    }

    @Override
    public Object loadFile(File file) {
        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
    }

    @Override
    public void saveFile(Object config, File target) {
        ConfigurationProvider.getProvider(YamlConfiguration.class).save(toNative(config), target);
    }

    @Override
    public File getDataFile() {
        return plugin.platform.getDataFolder();
    }
}
