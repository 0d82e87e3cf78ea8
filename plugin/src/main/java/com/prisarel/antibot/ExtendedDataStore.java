/*
 * Store contract keyed by an id object and a string key, covering writes, list merging and
 * filtering, reads, key checks, key listing, and saving to or loading from files.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;
import java.util.Set;

public interface ExtendedDataStore {

    File getStoreFile();

    void putValue(Object id, String key, Object value);

    List<String> mergeList(Object id, String key, List<String> values);

    /**
     * This default does nothing, so an implementer must override it for removal to happen.
     */
    default void removeKey(Object id, String key) {

    }

    Object loadValue(Object id);

    boolean hasKey(Object id, String key);

    Object getValue(Object id, String key);

    void saveToFile(Object id, File destination);

    Object loadFromFile(File source);

    List<?> filterList(Object id, String key, List<?> values);

    Set<String> keysOf(Object id, String key);
}
