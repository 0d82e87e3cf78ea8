/*
 * Implements ServerBridge on top of BungeeCord's YAML Configuration. Files load and save through
 * the YAML ConfigurationProvider. Every other call first casts the config object with toNative and
 * then reads or writes paths on it. The data folder comes from the wrapped plugin's own plugin
 * field.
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

class BungeeConfigBridge implements ServerBridge {

    // evaluates to 1
    static int trueValue = Integer.reverse(Integer.MIN_VALUE);
    final BungeeBotBridge plugin;
    // evaluates to 0
    static int falseValue = Integer.reverse(0);

    BungeeConfigBridge(BungeeBotBridge plugin) {
        this.plugin = plugin;
    }

    /**
     * This is a plain cast, so an object that is not a Configuration throws ClassCastException in
     * every caller except mergeList.
     */
    @Override
    public Configuration toNative(Object o) {
        return (Configuration) o;
    }

    @Override
    public Object loadFrom(File file) {
        return ConfigurationProvider.getProvider(YamlConfiguration.class)
                .load(file);
    }

    @Override
    public void saveTo(Object o, File file) {
        ConfigurationProvider.getProvider(YamlConfiguration.class)
                .save(toNative(o), file);
    }

    @Override
    public void setValue(Object o, String path, Object value) {
        toNative(o).set(path, value);
    }

    @Override
    public Object getValue(Object o, String path) {
        return toNative(o).get(path);
    }

    @Override
    public List<String> mergeList(Object o, String key, List<String> def) {
        // A ClassCastException here, including one from toNative, falls back to def.
        try {
            Object val = toNative(o).get(key, def);
            // A stored value that is not a List also yields def. The cast to List<String> is
            // unchecked, so the elements keep whatever type they were loaded as.
            return val instanceof List ? (List<String>) val : def;
        } catch (ClassCastException ignored) {
            return def;
        }
    }

    @Override
    public List<?> readList(Object o, String key, List<?> def) {
        return toNative(o).getList(key, def);
    }

    @Override
    public boolean hasKey(Object o, String key) {
        // A key whose stored value is null counts as absent, the same as a missing key.
        return toNative(o).get(key, null) != null;
    }

    @Override
    public Set<String> getKeys2(Object o, String key) {
        // An empty key lists the root section's keys; any other key lists the keys of the section
        // at that path.
        Collection<String> keys = key.isEmpty()
                ? toNative(o).getKeys()
                : toNative(o).getSection(key).getKeys();

        // Empty-string keys are dropped before the keys are copied into a new HashSet for the
        // caller.
        keys.removeIf(String::isEmpty);

        return new HashSet<>(keys);
    }

    @Override
    public File getDataFolder() {
        return plugin.plugin.getDataFolder();
    }
}
