package com.prisarel.antibot;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Abstracts a file-backed configuration store. open turns a File into a node, and store, load,
 * select and keys then read or write values under a key on that node. The list reads take a
 * caller-supplied fallback.
 */
public interface StorageBridge {

    File getFile();

    void store(Object node, String key, Object value);

    List<String> load(Object node, String key, List<String> fallback);

    /**
     * Does nothing unless an implementation overrides it.
     */
    default void clearValue(Object node, String key) {

    }

    Object wrap(Object object);

    Object open(File file);

    List<?> select(Object node, String key, List<?> fallback);

    Set<String> keys(Object object, String key);

}
