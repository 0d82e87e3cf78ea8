/*
 * Adapts the ConfigAccessor operations to ConfigSection objects. Each method takes the
 * configuration as an untyped object, casts it through toSection, and delegates to the section.
 * Loading and saving go through the YAML config provider. The config file location comes from the
 * owning host's files.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ConfigStore implements ConfigAccessor {

    ConfigStore(PluginHost plugin_) {
        this.owner = plugin_;
    }
    /**
     * Only the lowest bit of absentResult and presentResult is read, in contains, to choose its
     * two boolean answers.
     */
    private static int absentResult;
    final PluginHost owner;
    private static int presentResult;

    static {
        absentResult = Integer.reverse(0);
        presentResult = Integer.rotateLeft(2097152, -245);
    }

    @Override
    public Set<String> keys(Object obj, String key) {
        ConfigSection cs_1;

        // An empty key means the root section itself. Any other key is resolved as a child section
        // of the root.
        cs_1 = key.isEmpty() ? toSection(obj) : toSection(obj).getSection(key);

        Collection<String> collector_ = cs_1.getKeys();
        // Empty key names are dropped before copying. The HashSet then collapses duplicates and
        // does not keep the section's key order.
        collector_.removeIf(String::isEmpty);
        Set<String> set_ = new HashSet<>(collector_);
        return set_;
    }

    @Override
    public boolean contains(Object obj, String key) {
        // Passing null as the default makes a missing key come back as null, which selects the
        // absent branch.
        Object inter = toSection(obj).get(key, null);

        if (inter != null) {
            return (presentResult & 1) != 0;
        } else {
            return (absentResult & 1) != 0;
        }
    }

    @Override
    public File getFile() {
        return owner.files.getConfigFile();
    }

    @Override
    public Object load(File file) throws IOException {
        return ConfigProvider.getProvider(YamlConfigProvider.class)
                .loadFile(file);
    }

    @Override
    public ConfigSection toSection(Object obj) {
        // A plain cast, so any object that is not a ConfigSection fails here with
        // ClassCastException. Every other method reaches the section through this call.
        return (ConfigSection) obj;
    }

    @Override
    public void set(Object obj, String key, Object val) {
        toSection(obj).set(key, val);
    }

    @Override
    public List<String> getStringList(Object obj, String key, List<String> def) {
        try {
            Object o_ = toSection(obj).get(key, def);

            // The cast to List<String> is unchecked. The list's elements are not inspected.
            if (o_ instanceof List) {
                List<?> list_ = (List<?>)o_;
                return (List<String>)list_;
            } else {
                return def;
            }
        } catch (ClassCastException invm) {
            return def;
        }
    }

    @Override
    public List<?> getList(Object obj, String key, List<?> def) {
        return toSection(obj).getList(key, def);
    }

    @Override
    public Object getSection(Object obj, String key) {
        return toSection(obj).get(key);
    }

    @Override
    public void save(Object obj, File file) throws IOException {
        ConfigProvider.getProvider(YamlConfigProvider.class)
                .saveFile(toSection(obj), file);
    }

}
