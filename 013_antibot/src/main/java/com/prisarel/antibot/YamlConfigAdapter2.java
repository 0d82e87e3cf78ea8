/*
 * Implements ConfigApi over BungeeCord YAML configurations. Every method casts its untyped config
 * argument to Configuration through toConfiguration, then reads, writes, loads or saves through
 * the YAML provider. Callers must pass Configuration objects, such as those returned by load2, or
 * the cast throws ClassCastException. The data folder is read from the plugin held by the
 * ProxyPluginAdapter given at construction.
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

class YamlConfigAdapter2 implements ConfigApi {

    /**
     * trueBit and falseBit are read only through their lowest bit, to form the two results of
     * contains.
     */
    private static int trueBit = 1024 >>> 74 | 1024 << ~74 + 1 & ~0;
    final ProxyPluginAdapter context; private static int falseBit = Integer.reverse(0);

    @Override
    public void save3(Object config, File configFile) {
        ConfigurationProvider.getProvider(YamlConfiguration.class)
                .save(toConfiguration(config), configFile);
    }

    @Override
    public Object get3(Object config, String key) {
        return toConfiguration(config).get(key);
    }

    @Override
    public void set3(Object config, String key, Object value) {
        toConfiguration(config).set(key, value);
    }

    @Override
    public Configuration toConfiguration(Object config) {
        return (Configuration) config;
    }

    YamlConfigAdapter2(ProxyPluginAdapter context) {
        this.context = context;
    }

    @Override
    public List<String> getStringList(Object config, String key, List<String> def) {
        try {
            Object value = toConfiguration(config).get(key, def);
            return value instanceof List ? (List<String>) value : def;
        } catch (ClassCastException e) {
            return def;
        }
    }

    @Override
    public File getConfigFile() {
        // Returns the plugin's data folder, not a file inside it.
        return context.plugin.getDataFolder();
    }

    @Override
    public Object load2(File configFile) {
        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
    }

    @Override
    public List<?> getList3(Object config, String key, List<?> def) {
        return toConfiguration(config).getList(key, def);
    }

    @Override
    public Set<String> getKeys2(Object config, String key) {
        // An empty key means the root section; any other key names a section to read. Empty key
        // names are removed, and the rest are returned in a new HashSet.
        Collection<String> collection = key.isEmpty() ? toConfiguration(config).getKeys() :
                toConfiguration(config).getSection(key).getKeys();
        collection.removeIf(String::isEmpty);
        return new HashSet<>(collection);
    }

    @Override
    public boolean contains(Object config, String key) {
        // A key counts as present only when its value is non-null.
        return toConfiguration(config).get(key, null) != null ? (trueBit & 1) != 0 : (falseBit & 1) != 0;
    }
}
