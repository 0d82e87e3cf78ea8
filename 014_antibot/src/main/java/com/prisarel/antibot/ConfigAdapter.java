/*
 * Bridges the plugin's config accessor interface to BungeeCord's YAML Configuration. Config
 * objects travel as Object, and load2 casts them back, so every method expects the Configuration
 * that loadFrom returns. Reads and writes act on that object in memory, and only save2 writes it
 * to a file.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

class ConfigAdapter implements ConfigAccessor {

    /**
     * contains builds its result from the lowest bit of these flags.
     */
    private static int presentFlag = Integer.reverse(-2147483648);
    private static int absentFlag = Integer.reverse(0);

    final BungeeAntiBotGuard plugin;

    ConfigAdapter(BungeeAntiBotGuard plugin) {
        this.plugin = plugin;
    }

    @Override
    public File defaultFile() {
        return plugin.context.getDataFolder();
    }

    @Override
    public Object loadFrom(File file) {
        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
    }

    @Override
    public void save2(Object config, File file) {
        ConfigurationProvider.getProvider(YamlConfiguration.class).save(load2(config), file);
    }

    @Override
    public Configuration load2(Object config) {
        return (Configuration) config;
    }

    @Override
    public Object readValue(Object config, String key) {
        return load2(config).get(key);
    }

    @Override
    public void writeValue(Object config, String key, Object obj) {
        Configuration c = load2(config);
        c.set(key, obj);
    }

    @Override
    public List<?> writeList(Object config, String key, List<?> defaultList) {
        return load2(config).getList(key, defaultList);
    }

    @Override
    public List<String> readList(Object config, String key, List<String> defaultList) {
        try {
            Object value = load2(config).get(key, defaultList);
            // A value that is not a List, or a failed cast, gives defaultList; element types are
            // not checked here.
            return value instanceof List ? (List<String>) value : defaultList;
        } catch (ClassCastException e) {
            return defaultList;
        }
    }

    @Override
    public Set<String> readKeys(Object config, String key) {
        // An empty key means the root section; otherwise getSection(key) supplies the keys. Empty
        // names are dropped, and the result is a new HashSet.
        Collection<String> keys = key.isEmpty() ? load2(config).getKeys() : load2(config).getSection(key).getKeys();
        keys.removeIf(String::isEmpty);
        return new HashSet<>(keys);
    }

    @Override
    public boolean contains(Object config, String key) {
        // A key counts as present when get with a null default returns non-null, so a key set to
        // null counts as absent.
        return (load2(config).get(key, null) != null) ? (presentFlag & 1) != 0 : (absentFlag & 1) != 0;
    }
}
