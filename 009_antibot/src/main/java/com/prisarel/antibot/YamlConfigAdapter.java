/*
 * Implements DataStore over BungeeCord Configuration objects. Callers pass configurations as a
 * plain Object, and each accessor casts through asConfiguration, so passing any other type throws
 * ClassCastException. Files are loaded and saved through the YAML ConfigurationProvider, and
 * getFile takes its path from the owning bridge's plugin.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

class YamlConfigAdapter implements DataStore {

    private static int flagB;
    final BungeeBridge owner;
    /**
     * Integer.reverse(MIN_VALUE) moves the single top bit down to bit 0, so flagA is 1, and flagB
     * below is 0.
     */
    private static int flagA = Integer.reverse(Integer.MIN_VALUE);

    static {
        flagB = 0 >>> 240 | 0 << -240;
    }

    @Override
    public void put(Object configuration, String path, Object value) {
        asConfiguration(configuration).set(path, value);
    }

    @Override
    public Set<String> listKeys(Object configuration, String path) {
        // An empty path lists the root keys, and any other path lists the named section's keys.
        // Empty key names are dropped from that collection before a HashSet copy is returned.
        Collection<String> keys = path.isEmpty() ? asConfiguration(configuration).getKeys() : asConfiguration(configuration).getSection(path).getKeys();
        keys.removeIf(String::isEmpty);
        return new HashSet<String>(keys);
    }

    @Override
    public List<String> mergeList(Object configuration, String path, List<String> defaults) {
        try {
            Object value = asConfiguration(configuration).get(path, defaults);
            // Falls back to defaults when the stored value is not a List or the lookup throws
            // ClassCastException.
            return value instanceof List ? (List) value : defaults;
        } catch (ClassCastException ignored) {
            return defaults;
        }
    }

    @Override
    public boolean contains(Object configuration, String path) {
        // With flagA at 1 and flagB at 0, this returns true exactly when a non-null value is
        // stored at the path.
        return asConfiguration(configuration).get(path, null) != null ? (flagA & 1) != 0 : (flagB & 1) != 0;
    }

    @Override
    @SneakyThrows
    public void writeFile(Object configuration, File file) {
        // @SneakyThrows lets the IOException from saving propagate without a throws clause, and
        // load below does the same.
        ConfigurationProvider.getProvider(YamlConfiguration.class).save(asConfiguration(configuration), file);
    }

    @Override
    public Configuration asConfiguration(Object value) {
        return (Configuration) value;
    }

    @Override
    public List<?> putAll(Object configuration, String path, List<?> defaults) {
        return asConfiguration(configuration).getList(path, defaults);
    }

    @Override
    public File getFile() {
        return owner.plugin.getConfigFile();
    }

    @Override
    public Object get2(Object configuration, String path) {
        return asConfiguration(configuration).get(path);
    }

    @Override
    @SneakyThrows
    public Object load(File file) {
        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
    }

    YamlConfigAdapter(BungeeBridge bridge) {
        owner = bridge;
    }
}
