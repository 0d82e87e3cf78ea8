/*
 * Adapts a ConfigDocument-backed configuration to the ConfigAccessor interface. Callers pass an
 * untyped source object, and every accessor first casts it through asNode. Reads, writes and key
 * listing go straight to the document, while load and save go through the provider registered for
 * ConfigFileType.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class DataStoreAdapter implements ConfigAccessor {

    final VelocityBridge delegate;

    DataStoreAdapter(VelocityBridge delegate) {
        this.delegate = delegate;
    }

    @Override
    public ConfigDocument asNode(Object source) {
        // A source that is not a ConfigDocument fails here with ClassCastException, and this cast
        // is how every other method here reaches the document.
        return (ConfigDocument) source;
    }

    @Override
    public void set(Object source, String key, Object value) {
        asNode(source).set(key, value);
    }

    @Override
    public Object getValue(Object source, String key) {
        return asNode(source).get(key);
    }

    @Override
    public List<?> getListOr(Object source, String s, List<?> defaultValue) {
        return asNode(source).getList(s, defaultValue);
    }

    @Override
    public Set<String> getKeys(Object source, String section) {
        // An empty section name means the document root; otherwise only the named section's keys
        // are listed.
        Collection<String> keys = section.isEmpty() ? asNode(source).getKeys() : asNode(source).getSection(section).getKeys();
        keys.removeIf(String::isEmpty);
        // Empty keys are dropped first, and the result is a new HashSet, so a caller can change it
        // without touching the collection the document returned.
        return new HashSet<>(keys);
    }

    @Override
    public boolean contains(Object source, String key) {
        // A key counts as present when it has a non-null value; the answer is then the low bit of
        // one of the two static flags declared below.
        return asNode(source).getOrDefault(key, null) != null ? (NEW_PLATFORM_GATE_FLAG & 1) != 0 : (NEW_COMPILER_GATE_FLAG & 1) != 0;
    }

    @Override
    public Object load(File file) throws IOException {
        return ConfigProvider.forType(ConfigFileType.class).load(file);
    }

    @Override
    public void save(Object source, File file) throws IOException {
        ConfigProvider.forType(ConfigFileType.class).save(asNode(source), file);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<String> getStringListOr(Object source, String key, List<String> defaultValue) {
        try {
            // A missing key yields defaultValue. A list value is returned as it is, so its
            // elements are not checked to be strings.
            Object o = asNode(source).getOrDefault(key, defaultValue);
            if (o instanceof List) {
                return (List<String>) o;
            }
            return defaultValue;
        } catch (ClassCastException ignored) {
            return defaultValue;
        }
    }

    @Override
    public File getDataFolder() {
        // Two hops: this adapter's bridge, then that bridge's own delegate, supplies the data
        // directory.
        return delegate.delegate.getDataDirectory();
    }

    private static int NEW_PLATFORM_GATE_FLAG = (536870912 >>> 29 | 536870912 << -29) & ~0;
    private static int NEW_COMPILER_GATE_FLAG = Integer.reverse(0);

}
