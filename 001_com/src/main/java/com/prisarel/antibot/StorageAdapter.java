/*
 * Abstracts a key-based configuration store: load and save move an opaque data object to and from
 * a file. The other methods read, list, test, write or delete values in that object.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface StorageAdapter {
    Object read(Object data);

    List<?> readList(Object data, String key, List<?> defaultValue);

    List<String> readStringList(Object data, String key, List<String> defaultValue);

    Object get(Object data, String key);

    Set<String> keys(Object data, String key);

    /**
     * Does nothing unless an implementation overrides it.
     */
    default void remove(Object data, String key) {}
    void set(Object data, String key, Object value);
    Object load(File file) throws IOException;
    void save(Object data, File file) throws IOException;

    boolean contains(Object data, String key);

    File dataFile();
}
