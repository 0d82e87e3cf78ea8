/*
 * Storage abstraction over configuration sections for reading, writing, testing and saving keyed
 * values. The default remove does nothing, so an implementation must override it for removal to
 * take effect.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;
import java.util.Set;

public interface PluginStorage {

    File getDataFolder();

    void set(Object section, String key, Object value);

    List<String> getList(Object section, String key, List<String> emptyList);

    default void remove(Object section, String key) {
    }

    Object get(Object section);

    boolean contains(Object section, String key);

    Object getValue(Object section, String key);

    void saveTo(Object section, File pluginData);

    Set<String> getSet(Object section, String key);
}
