/*
 * Adapts a ConfigDocument store to the StorageProvider interface: loadFile and saveFile go through
 * the adapter AdapterFactory returns for FileStore, and every other method casts the opaque store
 * handle back to ConfigDocument via getValueOf. The file location comes from the delegate bridge's
 * plugin, so that plugin must be set before getFile is called.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ConfigAdapter implements StorageProvider {

    private static int flag;

    final VelocityPluginBridge delegate;
    /**
     * Evaluates to 1: 67108864 is 2^26, so the right shift gives 1, while the left shift by 6 (the
     * low five bits of -26) overflows to 0.
     */
    private static int flagBits = 67108864 >>> 26 | 67108864 << ~26 + 1;

    static {
        flag = Integer.reverse(0);
    }

    ConfigAdapter(VelocityPluginBridge delegate) {
        this.delegate = delegate;
    }

    @Override
    public File getFile() {
        return delegate.plugin.getFile();
    }

    @Override
    public ConfigDocument getValueOf(Object fileStore) {
        return (ConfigDocument) fileStore;
    }

    @Override
    public Object loadFile(File file) throws IOException {
        return AdapterFactory.forType(FileStore.class).load(file);
    }

    @Override
    public void saveFile(Object fileStore, File file) throws IOException {
        AdapterFactory.forType(FileStore.class).save(getValueOf(fileStore), file);
    }

    @Override
    public Set<String> getKeys2(Object fileStore, String category) {
        // An empty category reads the root keys; otherwise the named section's keys are used, and
        // empty names are removed before copying into a fresh set.
        Collection<String> keys = category.isEmpty() ? getValueOf(fileStore).getKeys() : getValueOf(fileStore).getSection(category).getKeys();
        keys.removeIf(String::isEmpty);
        return new HashSet<>(keys);
    }

    @Override
    public boolean hasValue(Object fileStore, String key) {
        // With flagBits 1 and flag 0 this is true exactly when the key maps to a non-null value,
        // so a key stored with null counts as absent.
        return getValueOf(fileStore).getOrDefault(key, null) != null ? (flagBits & 1) != 0 : (flag & 1) != 0;
    }

    @Override
    public void setValue(Object fileStore, String key, Object value) {
        getValueOf(fileStore).set(key, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<String> getStringList2(Object fileStore, String key, List<String> def) {
        try {
            Object value = getValueOf(fileStore).getOrDefault(key, def);
            return value instanceof List ? (List<String>) value : def;
        } catch (ClassCastException ignored) {
            return def;
        }
    }

    @Override
    public Object getObject(Object fileStore, String key) {
        return getValueOf(fileStore).get(key);
    }

    @Override
    public List<?> readList(Object fileStore, String key, List<?> def) {
        return getValueOf(fileStore).getList(key, def);
    }
}
