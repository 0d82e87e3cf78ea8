/*
 * Implements the ConfigAccessor operations over BungeeCord's YAML Configuration objects, so
 * callers can pass configs around as plain Object and have each method cast them back through
 * getValue. Files are read and written with the YAML ConfigurationProvider, and the default data
 * file comes from the plugin's store. List lookups fall back to the caller's default when a path
 * is absent or holds the wrong type.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

class BungeeConfigAdapter implements ConfigAccessor {
    @Override
    public Configuration getValue(Object config) {
        // Any config object that is not a Configuration, such as one not produced by loadFile,
        // makes this cast throw ClassCastException.
        return (Configuration) config;
    }

    private static int missingFlag;
    @Override
    public File getFile() {
        return this.pluginHolder.store.dataFile();
    }

    @Override
    public List<String> getStringList2(Object config, String path, List<String> containedContainer) {
        try {
            Object value = this.getValue(config).get(path, containedContainer);
            // Raw cast: a list is returned as it is, without checking that its elements are
            // strings, while a non-list value falls back to the default.
            return value instanceof List ? (List) value : containedContainer;
        } catch (ClassCastException e) {
            return containedContainer;
        }
    }

    final PluginGuard pluginHolder;

    @Override
    public Set<String> getSet(Object config, String path) {
        // An empty path means the root keys; any other path reads the keys of that section.
        Collection keys = path.isEmpty() ? this.getValue(config).getKeys() : this.getValue(config).getSection(path).getKeys();
        // Empty key names are dropped, and the rest are copied into a new HashSet.
        keys.removeIf((Predicate<String>) String::isEmpty);
        return new HashSet<>(keys);
    }

    @Override
    public void saveFile(Object config, File file) {
        ConfigurationProvider.getProvider(YamlConfiguration.class).save(this.getValue(config), file);
    }

    private static int foundFlag;
    static {
        // Reversing 0 gives 0 and reversing Integer.MIN_VALUE gives 1, so missingFlag is 0 and
        // foundFlag is 1; hasKey tests only their low bit.
        missingFlag = Integer.reverse(0);
        foundFlag = Integer.reverse(Integer.MIN_VALUE);
    }

    BungeeConfigAdapter(PluginGuard pluginHolder1) { this.pluginHolder = pluginHolder1; }

    @Override
    public Object getObject(Object config, String path) {
        return this.getValue(config).get(path);
    }

    @Override
    public List<?> getList2(Object config, String path, List<?> containedContainer) {
        return this.getValue(config).getList(path, containedContainer);
    }

    @Override
    public Object loadFile(File file) {
        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
    }

    @Override
    public boolean hasKey(Object config, String path) {
        // A path whose value is null counts as absent. A found value yields foundFlag & 1 = 1, so
        // true, and a missing one yields missingFlag & 1 = 0, so false.
        return this.getValue(config).get(path, null) != null ? (foundFlag & 1) != 0 : (missingFlag & 1) != 0;
    }

    @Override
    public void setObject(Object config, String path, Object value) {
        this.getValue(config).set(path, value);
    }

}
