/*
 * Lets callers handle YAML configuration as plain Objects: toNative casts each one to Config, and
 * every read or write goes through that cast. Loading and saving use the YamlConfig parser from
 * ConfigParser. The data folder comes from the provider's proxy.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ConfigAccessor3 implements ServerBridge {

    final ProxyPlugin provider;

    ConfigAccessor3(ProxyPlugin provider) {
        this.provider = provider;
    }

    @Override
    public Object loadFrom(File file) throws IOException {
        return ConfigParser.get(YamlConfig.class).load(file);
    }

    @Override
    public List<?> readList(Object configuration, String key, List<?> defaultValue) {
        return toNative(configuration).getList(key, defaultValue);
    }

    @Override
    public void setValue(Object configuration, String key, Object value) {
        toNative(configuration).set(key, value);
    }

    /**
     * Any non-List value yields the default, and so does a ClassCastException from the lookup; the
     * cast to List<String> does not check elements, so a non-String element fails later, at the
     * point where it is used.
     */
    @Override
    public List<String> mergeList(Object configuration, String key, List<String> defaultValue) {
        try {
            Object value = toNative(configuration).get(key, defaultValue);
            return value instanceof List ? (List<String>) value : defaultValue;
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    /**
     * Passing anything other than a Config, such as an object that did not come from loadFrom,
     * throws ClassCastException here.
     */
    @Override
    public Config toNative(Object configuration) {
        return (Config) configuration;
    }

    @Override
    public boolean hasKey(Object configuration, String key) {
        // With flagA = 1 and flagB = 0 this returns true exactly when get(key, null) is non-null,
        // so a key whose stored value is null counts as absent.
        return toNative(configuration).get(key, null) != null ? (flagA & 1) != 0 : (flagB & 1) != 0;
    }

    /**
     * Integer.reverse(MIN_VALUE) is 1; rotating 0 gives 0.
     */
    static int flagA = Integer.reverse(Integer.MIN_VALUE), flagB = 0 >>> 3 | 0 << -3;

    @Override
    public File getDataFolder() {
        return provider.proxy.getDataFolder();
    }

    @Override
    public void saveTo(Object configuration, File file) throws IOException {
        ConfigParser.get(YamlConfig.class).save(toNative(configuration), file);
    }

    /**
     * An empty key means the root. Empty names are dropped and a new HashSet is returned, so the
     * keys ["", "a"] become {"a"}.
     */
    @Override
    public Set<String> getKeys2(Object configuration, String key) {
        Collection<String> collection;
        if (key.isEmpty()) {
            collection = toNative(configuration).getKeys();
        } else {
            collection = toNative(configuration).getSection(key).getKeys();
        }
        collection.removeIf(String::isEmpty);
        return new HashSet<>(collection);
    }

    @Override
    public Object getValue(Object configuration, String key) {
        return toNative(configuration).getValue(key);
    }
}
