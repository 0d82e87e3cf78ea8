/*
 * Defines a format-neutral configuration store in which the configuration tree is an opaque
 * Object: load builds it from a file, the read and write calls navigate it by string key, and save
 * writes it back.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface ConfigApi {

    Object load(File file) throws IOException;

    void save(Object config, File file) throws IOException;

    Object readValue(Object config, String key);

    void writeValue(Object config, String key, Object value);

    boolean hasKey(Object config, String key);

    List<String> readStrings(Object config, String key, List<String> def);

    List<?> readList(Object config, String key, List<?> def);

    Set<String> readKeys(Object config, String key);

    Object convert(Object config);

    /**
     * Does nothing by default, so an implementation only overrides it if reading a key should have
     * a side effect.
     */
    default void touch(Object config, String key) {
    }

    File getFile();

}
