/*
 * Adapts an opaque config object to the ConfigAccessor operations. Each accessor casts the object
 * to SerializableValue through getValue and then reads or writes keys. loadFile and saveFile go
 * through a YAML codec, and getFile asks the backend's host for the file location. Callers must
 * pass objects from loadFile or other SerializableValue instances.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

class SettingsStore implements ConfigAccessor {
    /**
     * Only its low bit is used, as hasKey's result when the key is present.
     */
    private static int DEFAULT_FLAG_A = (4096 >>> 140) | (4096 << ~140 + 1);
    final ProxyPluginMain backend;

    SettingsStore(ProxyPluginMain backend) {
        this.backend = backend;
    }

    private static int DEFAULT_FLAG_B = Integer.reverse(0);

    @Override
    public void setObject(Object config, String key, Object value) {
        this.getValue(config).set(key, value);
    }

    @Override
    public Set<String> getSet(Object config, String name) {

        Collection collection;

        // Decide which branch to take based on the name parameter
        if (name.isEmpty()) {
            // If name is empty, read from the value itself
            collection = this.getValue(config).getKeys();
        } else {
            // Otherwise read from the section under the given name
            collection = this.getValue(config).getSection(name).getKeys();
        }

        // Remove any entries that are empty strings
        collection.removeIf((Predicate<String>) String::isEmpty);

        // Convert the collection to a set and return it
        return new HashSet<>(collection);
    }

    @Override
    public SerializableValue getValue(Object config) {
        // Unchecked cast, so a config of any other type throws ClassCastException here.
        return (SerializableValue) config;
    }

    @Override
    public boolean hasKey(Object config, String key) {
        // A key mapped to null counts as absent, because getOrDefault's null default cannot be
        // told apart from a stored null.
        return this.getValue(config).getOrDefault(key, null) != null ? (DEFAULT_FLAG_A & 1) != 0 : (DEFAULT_FLAG_B & 1) != 0;
    }

    @Override
    public Object loadFile(File file) throws IOException {
        return Codec.forClass(YamlConfigLoader.class).loadFile(file);
    }

    @Override
    public void saveFile(Object config, File file) throws IOException {
        Codec.forClass(YamlConfigLoader.class).saveFile(this.getValue(config), file);
    }

    @Override
    public File getFile() {
        return this.backend.host.getConfigFile();
    }

    @Override
    public Object getObject(Object config, String key) {
        return this.getValue(config).get(key);
    }

    @Override
    public List<String> getStringList2(Object config, String key, List<String> def) {
        try {
            Object obj = this.getValue(config).getOrDefault(key, def);
            // Only the outer List type is checked, so element types are not verified here.
            return obj instanceof List<?> ? (List<String>) obj : def;
        } catch (ClassCastException e) {
            // The catch also covers getValue's cast, so a config that is not a SerializableValue
            // returns def instead of throwing.
            return def;
        }
    }

    @Override
    public List<?> getList2(Object config, String key, List<?> def) {
        return this.getValue(config).getList(key, def);
    }
}
