/*
 * Adapts a PluginContext's configuration handling to the DataStore interface by treating each
 * untyped store object as a ConfigNode and forwarding path-based reads and writes to it. Loading
 * and saving go through the provider registered for ConfigFileType, and the file comes from the
 * platform's data file. Every path method first casts through load, and only mergeList catches the
 * ClassCastException a wrong object would cause.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ConfigAdapter implements DataStore {

    final PluginContext delegate;

    ConfigAdapter(PluginContext delegate) {
        this.delegate = delegate;
    }

    @Override
    public ConfigNode load(Object dataStoreObj) {
        // Unchecked cast, so callers must pass the object produced by readFile or another
        // ConfigNode.
        return (ConfigNode) dataStoreObj;
    }

    @Override
    public List<String> mergeList(Object dataStoreObj, String path, List<String> defaultValues) {
        try {
            ConfigNode node = load(dataStoreObj);
            Object object = node.mergeList(path, defaultValues);
            // A value at the path that is not a List, or a store object of the wrong type, yields
            // defaultValues instead of an exception.
            return object instanceof List ? (List<String>) object : defaultValues;
        } catch (ClassCastException e) {
            return defaultValues;
        }
    }

    @Override
    public void put(Object dataStoreObj, String path, Object val) {
        ConfigNode store = load(dataStoreObj);
        store.put(path, val);
    }

    @Override
    public File getFile() {
        return delegate.platform.getDataFile();
    }

    @Override
    public Object readFile(File file) throws IOException {
        return ConfigProviderRegistry.forType(ConfigFileType.class).load(file);
    }

    @Override
    public Set<String> listKeys(Object dataStoreObj, String path) {
        boolean empty = path.isEmpty();
        // An empty path lists the root's keys; any other path lists the keys of the child node
        // found at that path.
        Collection<String> keys = empty ? load(dataStoreObj).keys() : load(dataStoreObj).getNode(path).keys();
        // Empty keys are removed from the returned collection before it is copied into a new
        // HashSet.
        keys.removeIf(String::isEmpty);
        return new HashSet<>(keys);
    }

    @Override
    public List<?> putAll(Object dataStoreObj, String path, List<?> values) {
        return load(dataStoreObj).putAll(path, values);
    }

    @Override
    public boolean contains(Object dataStoreObj, String path) {
        ConfigNode node = load(dataStoreObj);
        // mergeList with a null default returns non-null only when the path holds a value, and
        // that choice selects which static flag's lowest bit is returned.
        return node.mergeList(path, null) != null ? (enabled & 1) != 0 : (disabled & 1) != 0;
    }

    @Override
    public Object get(Object dataStoreObj, String path) {
        return load(dataStoreObj).get(path);
    }

    @Override
    public void writeFile(Object dataStoreObj, File file) throws IOException {
        // Saving goes through the same ConfigFileType provider that readFile uses to load.
        ConfigProviderRegistry.forType(ConfigFileType.class).save(load(dataStoreObj), file);
    }

    private static int enabled = 4096 >>> 76 | 4096 << -76;

    private static int disabled = Integer.reverse(0);
}
