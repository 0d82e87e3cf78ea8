/*
 * Implements StorageBackend over BungeeCord's YAML Configuration. Each config_ argument is cast by
 * snapshot, so any other object throws ClassCastException. load and save use the YamlConfiguration
 * provider, and getFile asks the bridge's core for the file.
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

class YamlConfigAdapter implements StorageBackend {

    final BungeeBridge bridge;

    @Override
    public File getFile() { return bridge.core.getHandler(); }

    /**
     * contains returns the lowest bit of one of these two flags, so they encode its found and
     * not-found answers.
     */
    private static int present = Integer.reverse(Integer.MIN_VALUE);
    private static int missing;

    static {
        missing = Integer.reverse(0);
    }

    @Override
    public boolean contains(Object config_, String path) {
        // Passing null as the default means a path that is absent and a path holding null both
        // count as not contained.
        return snapshot(config_).get(path, null) != null ? (present & 1) != 0 : (missing & 1) != 0;
    }

    @Override
    public Configuration snapshot(Object config_) {
        return (Configuration) config_;
    }

    @Override
    public Object get(Object config_, String path) {
        return snapshot(config_).get(path);
    }

    @Override
    public void set(Object config_, String path, Object value) {
        snapshot(config_).set(path, value);
    }

    @Override
    public Object load(File file) {
        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
    }

    @Override
    public void save(Object config_, File file) {
        ConfigurationProvider.getProvider(YamlConfiguration.class).save(snapshot(config_), file);
    }

    @Override
    public List<?> filter(Object config_, String path, List<?> defaultValue) {
        // Returns the list at path, or defaultValue when there is none.
        return this.snapshot(config_).getList(path, defaultValue);
    }

    @Override
    public Set<String> keys(Object config_, String path) {
        // An empty path lists root keys; any other path lists the keys of that section.
        Collection<String> keys = path.isEmpty() ? this.snapshot(config_).getKeys() : this.snapshot(config_).getSection(path).getKeys();
        // Empty keys are dropped and the rest copied into a new HashSet, so callers get an
        // unordered set they can modify.
        keys.removeIf(String::isEmpty);
        return new HashSet<>(keys);
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public List<String> merge(Object config_, String path, List<String> list) {
        try {
            // A value that is not a List falls back to the given list, as does a
            // ClassCastException from the lookup. Element types are not checked, so a list of
            // non-strings passes through the raw cast.
            Object result = this.snapshot(config_).get(path, list);
            return result instanceof List ? (List) result : list;
        } catch (ClassCastException e) {
            return list;
        }
    }

    /**
     * Package-private; the bridge supplies the core used by getFile.
     */
    YamlConfigAdapter(BungeeBridge facade) {
        this.bridge = facade;
    }
}
