/*
 * Adapts BungeeCord's YAML Configuration API to ConfigAccessor. Configuration objects travel as
 * plain Object and are cast back in asConfiguration. Loading and saving go through the YAML
 * ConfigurationProvider, and getFile delegates to the plugin held by the bridge.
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

class YamlConfigProvider implements ConfigAccessor {

    final BungeeBridge provider;

    private static int booleanFlag = Integer.reverse(Integer.MIN_VALUE);

    private static int defaultFlag = Integer.reverse(0);

    YamlConfigProvider(BungeeBridge provider) {
        this.provider = provider;
    }

    @Override
    public Object load2(File file) {
        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
    }

    @Override
    public void set3(Object o, String key, Object value) {
        asConfiguration(o).set(key, value);
    }

    @Override
    public void save3(Object o, File file) {
        ConfigurationProvider.getProvider(YamlConfiguration.class).save(asConfiguration(o), file);
    }

    @Override
    public Set<String> getKeys2(Object o, String path) {
        // An empty path reads the root keys; any other path reads the keys of the section at that
        // path.
        Collection<String> keys = path.isEmpty() ? asConfiguration(o).getKeys() : asConfiguration(o).getSection(path).getKeys();
        // Drop empty keys
        keys.removeIf(String::isEmpty);
        // The keys are returned as a new HashSet after empty ones are removed.
        return new HashSet<>(keys);
    }

    @Override
    public boolean contains(Object o, String key) {
        Object temp = asConfiguration(o).get(key, null);
        // booleanFlag is Integer.reverse(MIN_VALUE) = 1 and defaultFlag is 0, so this yields true
        // for a non-null value and false otherwise; a key present with a null value counts as
        // absent.
        return temp != null ? (booleanFlag & 1) != 0 : (defaultFlag & 1) != 0;
    }

    @Override
    public Object get3(Object o, String key) {
        return asConfiguration(o).get(key);
    }

    @Override
    public List<String> getStringList(Object o, String key, List<String> def) {
        try {
            Object temp = asConfiguration(o).get(key, def);
            // A non-list value, or a ClassCastException from the lookup, yields def.
            return temp instanceof List ? (List<String>) temp : def;
        } catch (ClassCastException ignored) {
        }
        return def;
    }

    @Override
    public List<?> getList3(Object o, String key, List<?> def) {
        return asConfiguration(o).getList(key, def);
    }

    @Override
    public File getFile() {
        return provider.plugin.getFile();
    }

    @Override
    public Configuration asConfiguration(Object o) {
        // Throws ClassCastException when o is not a Configuration, such as an object from a
        // different loader.
        return (Configuration) o;
    }
}
