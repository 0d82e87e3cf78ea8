/*
 * Adapts an untyped configuration object to ConfigDocument for the ConfigAccessor interface, and
 * reads and writes files through the YAML ConfigFormat instance. Every method that takes data
 * first casts it through toNative, so passing anything other than a ConfigDocument fails with
 * ClassCastException. getFile defers to the owner's context.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ConfigStateImpl implements ConfigAccessor {

    final LoaderContextHolder owner;

    ConfigStateImpl(LoaderContextHolder owner) { this.owner = owner; }

    @Override
    public ConfigDocument toNative(Object data) { return (ConfigDocument) data; }

    @Override
    public Object load(File file) throws IOException {
        return ConfigFormat.getInstance(YamlConfigFormat.class).readFileDefault(file);
    }

    @Override
    public void save(Object data, File file) throws IOException {
        ConfigFormat.getInstance(YamlConfigFormat.class).writeFile(toNative(data), file);
    }

    @Override
    public Object get(Object data, String key) { return toNative(data).get(key); }

    @Override
    public List<?> getList(Object data, String key, List<?> list) { return toNative(data).getList(key, list); }

    @Override
    public List<String> getStringList(Object data, String key, List<String> list) {
        try {
            // A stored value that is not a List falls back to the caller's default. A List whose
            // elements are not strings is still returned as it is, because the cast to
            // List<String> is unchecked.
            Object result = toNative(data).getOrDefault(key, list);
            return result instanceof List ? (List<String>) result : list;
        } catch (ClassCastException ignored) {
            return list;
        }
    }

    @Override
    public void set(Object data, String key, Object value) { toNative(data).set(key, value); }

    @Override
    public Set<String> getKeys(Object data, String key) {
        // An empty key lists the root keys, and any other key lists the keys of that section.
        // Empty names are dropped before the keys are copied into a HashSet.
        Collection<String> collection = key.isEmpty() ? toNative(data).getKeys() : toNative(data).getSection(key).getKeys();
        collection.removeIf(String::isEmpty);
        return new HashSet<>(collection);
    }

    private static int missingFlag = 0;
    @Override
    public boolean contains(Object data, String key) {
        // hasValueFlag is Integer.reverse of the sign bit, which is 1, and missingFlag is 0. So
        // this yields true exactly when the key maps to a non-null value.
        return toNative(data).getOrDefault(key, null) != null ? (hasValueFlag & 1) != 0 : (missingFlag & 1) != 0;
    }

    @Override
    public File getFile() { return owner.context.getFile(); }

    private static int hasValueFlag = Integer.reverse(Integer.MIN_VALUE);
}
