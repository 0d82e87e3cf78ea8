/*
 * Declares the operations of a configuration store that reads, writes and tests keys under an
 * opaque root object, loads and saves that root from a file, and converts values to a native form.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface ConfigState {

    /**
     * Does nothing unless an implementation overrides it, so callers cannot rely on the key being
     * gone afterwards.
     */
    default void clearKey(Object root, String key) {}

    File getDataFile();

    List<String> listStrings(Object root, String key, List<String> defaultValue);

    void writeValue(Object root, String key, Object value);

    boolean containsKey(Object root, String key);

    Object readValue(Object root, String key);

    Object loadFile(File file) throws IOException;

    Set<String> readStringSet(Object root, String key);

    List<?> readObjectList(Object root, String key, List<?> defaultValue);

    Object toNative(Object value);

    void saveFile(Object value, File target) throws IOException;
}
