/*
 * Wraps configuration access on untyped section objects: reading, writing and testing keys,
 * listing keys, binding a configuration to a file, and giving the data folder.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;
import java.util.Set;

public interface PluginBridge2 {

    File getDataFolder();

    void put(Object section, String key, Object val);

    /**
     * Does nothing by default, so an implementation that does not override it keeps the key.
     */
    default void remove(Object section, String key) {

    }

    boolean contains(Object section, String key);

    Object get(Object section, String key);

    void setFile(Object configuration, File file);

    List<?> getList(Object section, String key, List<?> default_);

    Set<String> getKeys(Object configuration, String deep);
}
