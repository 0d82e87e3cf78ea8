/*
 * Implements DataStore over configuration sections. read casts every object argument to
 * ConfigSection, and each accessor forwards to that section, returning def when a value is missing
 * or has the wrong shape. Files load and save as YAML through ConfigProvider.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

class StorageAdapter implements DataStore {

    final PluginAdapter delegate;

    StorageAdapter(PluginAdapter delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object readValue(Object object, String path) {
        return read(object).get(path);
    }

    @Override
    public void writeValue(Object object, String path, Object value) {
        read(object).set(path, value);
    }

    @Override
    public boolean hasKey(Object object, String path) {
        // seedBits is Integer.reverse(MIN_VALUE) = 1 and flagBits is 0, so this returns true when
        // the path holds a non-null value and false otherwise.
        return read(object).getOrDefault(path, null) != null ? (seedBits & 1) != 0 : (flagBits & 1) != 0;
    }

    private static int seedBits = Integer.reverse(Integer.MIN_VALUE);
    private static int flagBits = 0 >>> 173 | 0 << ~173 + 1;

    @Override
    public List<String> readStrings(Object object, String path, List<String> def) {
        try {
            Object res = read(object).getOrDefault((path), def);
            // Anything that is not a List gives def; the elements are not checked to be strings.
            return res instanceof List ? (List) res : def;
        } catch (ClassCastException e) {
            return def;
        }
    }

    @Override
    public List<?> readList(Object object, String path, List<?> def) {
        return read(object).getList((path), def);
    }

    @Override
    public Set<String> readKeys(Object object, String path) {
        // An empty path lists the top-level keys. Empty keys are dropped, and the rest are copied
        // into a new HashSet.
        Collection section = path.isEmpty() ? read(object).getKeys() : read(object).getSection(path).getKeys();
        section.removeIf((Predicate<String>) String::isEmpty);
        return new HashSet<>(section);
    }

    @Override
    public ConfigSection read(Object object) {
        // An object that is not a ConfigSection throws ClassCastException here, in every method
        // that calls read.
        return (ConfigSection) object;
    }

    @Override
    public Object load2(File file) throws IOException {
        return ConfigProvider.forClass(YamlConfigFile.class).read(file);
    }

    @Override
    public void save2(Object object, File file) throws IOException {
        ConfigProvider.forClass(YamlConfigFile.class).write(read(object), file);
    }

    @Override
    public File getFile() {
        return delegate.plugin.getCommands();
    }
}
