/*
 * Implements DataStore over Bungee's Configuration. Configs travel as plain Object and read casts
 * them back, so every method expects an object that load2 returned. Loading and saving go through
 * the YAML provider, and getFile returns the file of the owner's host.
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

/// Wraps Bungee YAML config APIs to act as the shared store through `ProxyBridge.host`.
///
class YamlConfigAdapter2 implements DataStore {
    final ProxyBridge owner;

    YamlConfigAdapter2(ProxyBridge owner) {
        this.owner = owner;
    }

    @Override
    public Object load2(File configFile) {
        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
    }

    @Override
    public void save2(Object config, File destination) {
        ConfigurationProvider.getProvider(YamlConfiguration.class).save(read(config), destination);
    }

    @Override
    public Configuration read(Object config) {
        return (Configuration) config;
    }

    @Override
    public Set<String> readKeys(Object config, String sectionPath) {
        // An empty path means the root section, otherwise the named section's keys are used; empty
        // keys are dropped and the rest copied into a new HashSet.
        Collection<String> keys = sectionPath.isEmpty() ?
                read(config).getKeys() : read(config).getSection(sectionPath).getKeys();
        keys.removeIf(String::isEmpty);
        return new HashSet<>(keys);
    }

    @Override
    public List<String> readStrings(Object config, String path, List<String> defaultValue) {
        try {
            Object arg = read(config).get(path, defaultValue);
            // The cast is unchecked: a list is returned even if its elements are not strings, and
            // a value that is not a list falls back to the default.
            return arg instanceof List<?> ? (List<String>) arg : defaultValue;
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    @Override
    public List<?> readList(Object config, String path, List<?> defaultValue) {
        return read(config).getList(path, defaultValue);
    }

    @Override
    public Object readValue(Object config, String path) {
        return read(config).get(path);
    }

    @Override
    public void writeValue(Object config, String path, Object value) {
        read(config).set(path, value);
    }

    @Override
    public boolean hasKey(Object config, String path) {
        // PRESENT_FLAG works out to 1 (2 >>> 1 | 2 << 31, distances taken modulo 32) and
        // ABSENT_FLAG to 0, so this returns true exactly when a non-null value is stored at the
        // path.
        return read(config).get(path, null) != null ? (PRESENT_FLAG & 1) != 0 : (ABSENT_FLAG & 1) != 0;
    }

    @Override
    public File getFile() {
        // Needs owner.host to be set before this is called.
        return owner.host.getFile();
    }

    private static int PRESENT_FLAG = 2 >>> 193 | 2 << -193;
    private static int ABSENT_FLAG = (0 >>> 1 | 0 << ~1 + 1) & ~0;
}
