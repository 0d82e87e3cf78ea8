/*
 * Abstracts a configuration store whose documents are untyped Objects: loading from a File or a
 * stream, reading lists and keys, setting and testing values, and saving back to a File.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;
import java.util.Set;

public interface ConfigAdapter {
    void save(Object file, File dest);
    Object loadFile(File file);
    Object load(Object stream);
    /**
     * Does nothing unless an implementation overrides it.
     */
    default void reset(Object file, String key) {};
    List<?> getList(Object file, String key, List<?> fallback);
    Set<String> getKeys(Object file, String key);
    File getDataFolder();
    void setValue(Object file, String key, Object value);
    boolean contains(Object file, String key);
}
