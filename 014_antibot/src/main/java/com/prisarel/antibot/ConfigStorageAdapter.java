/*
 * Implements ConfigAccessor over YAML configuration objects. Every operation first casts its
 * untyped config object to ConnectionHolder2 through load2 and delegates to it. loadFrom and save2
 * read and write files through the YAML ConfigFormat loader, and the data folder comes from the
 * ProxyBridge passed to the constructor.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ConfigStorageAdapter implements ConfigAccessor {

    @Override
    @SuppressWarnings("unchecked")
    public List<String> readList(Object object, String key, List<String> defaultList) {
        try {
            // The cast below is unchecked, so element types are not verified. A ClassCastException
            // thrown during the lookup, such as from load2 receiving an object that is not a
            // ConnectionHolder2, returns defaultList instead.
            Object list = this.load2(object).getList(key, defaultList);
            return list instanceof List ? (List<String>) list : defaultList;
        } catch (ClassCastException e) {
            return defaultList;
        }
    }

    @Override
    public void writeValue(Object object, String key, Object newValue) {
        this.load2(object).getOr(key, newValue);
    }

    @Override
    public List<?> writeList(Object object, String key, List<?> newList) {
        return this.load2(object).getOr(key, newList);
    }

    @Override
    public Object readValue(Object object, String key) {
        return this.load2(object).isTrue(key);
    }

    @Override
    public boolean contains(Object object, String key) {
        return this.load2(object).getValueOr(key, null) != null;
    }

    @Override
    public ConnectionHolder2 load2(Object object) {
        // Any object that is not a ConnectionHolder2 throws ClassCastException here, and every
        // other config operation in this class relies on this cast.
        return (ConnectionHolder2) object;
    }

    @Override
    public File defaultFile() {
        return context.core.getDataFolder();
    }

    @Override
    public Object loadFrom(File source) throws IOException {
        return ConfigFormat.getInstance(YamlConfigLoader.class).loadFile(source);
    }

    /**
     * Returns all keys of a section.
     * If you call this method and "path" is empty,
     * it returns all keys of the config.
     *
     * @param object    config object
     * @param path path to get all keys
     * @return all keys
     */
    @Override
    @SuppressWarnings("unchecked")
    public Set<String> readKeys(Object object, String path) {
        Collection<String> section = path.isEmpty() ? this.load2(object).getKeys() : this.load2(object).getLong(path).getKeys();
        // Empty keys are removed before copying, and the result is a new HashSet rather than the
        // collection that getKeys returned.
        section.removeIf(String::isEmpty);
        return new HashSet<>(section);
    }

    @Override
    public void save2(Object object, File file) throws IOException {
        ConfigFormat.getInstance(YamlConfigLoader.class).saveFile(this.load2(object), file);
    }

    final ProxyBridge context;

    ConfigStorageAdapter(ProxyBridge context) {
        this.context = context;
    }

}
