/*
 * Implements StorageProvider on top of BungeeCord's YAML Configuration. getValueOf casts each
 * Object config argument to Configuration, and every read and write goes through that cast.
 * Loading and saving use the YAML ConfigurationProvider, and the data folder comes from the plugin
 * held by the bridge.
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

class ListenerRegistryImpl implements StorageProvider {
    final BungeeAntiBotBridge bridge;
    private static int zeroOffset = ((0) >>> (67)) | ((0) << -(67));
    private static int presentFlag = Integer.reverse(0x80000000);

    @Override
    public File getFile() {
        // Returns the plugin's data folder itself, not a file inside it.
        return bridge.plugin.getDataFolder();
    }

    @Override
    public boolean hasValue(Object config, String path) {
        // Because get is called with a null default, a missing path counts as absent. When the
        // path is found, the result is the low bit of presentFlag; otherwise it is the low bit of
        // zeroOffset.
        return getValueOf(config).get(path, null) != null ? (presentFlag & (0x00000001)) != 0
                : (zeroOffset & (0x00000001)) != 0;
    }

    @Override
    public List<String> getStringList2(Object config, String path, List<String> defaultList) {
        try {
            Object value = getValueOf(config).get(path, defaultList);
            // Falls back to defaultList when the value is not a List. Element types are not
            // checked, so a List of non-strings is returned as it is.
            return value instanceof List ? (List<String>) value : defaultList;
        } catch (ClassCastException e) {
            return defaultList;
        }
    }

    @Override
    public void saveFile(Object config, File file) {
        ConfigurationProvider.getProvider(YamlConfiguration.class).save(getValueOf(config), file);
    }

    ListenerRegistryImpl(BungeeAntiBotBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public Configuration getValueOf(Object config) {
        // Throws ClassCastException for any object that is not a Configuration.
        return (Configuration) config;
    }

    @Override
    public Object getObject(Object config, String path) {
        return getValueOf(config).get(path);
    }

    @Override
    public void setValue(Object config, String path, Object object) {
        getValueOf(config).set(path, object);
    }

    @Override
    public Object loadFile(File file) {
        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
    }

    @Override
    public Set<String> getKeys2(Object config, String parentPath) {
        Collection<String> keys;
        // An empty parentPath means the root section.
        if (parentPath.isEmpty()) {
            keys = getValueOf(config).getKeys();
        } else {
            keys = getValueOf(config).getSection(parentPath).getKeys();
        }
        keys.removeIf(String::isEmpty);
        // Empty keys are removed before copying. The result is a new HashSet, so key order is not
        // kept.
        return new HashSet<>(keys);
    }

    @Override
    public List<?> readList(Object config, String path, List<?> defaultList) {
        return getValueOf(config).getList(path, defaultList);
    }
}
