/*
 * Storage backend contract for configuration data: implementations load and save an opaque storage
 * object from a file, and read or write values, lists and key sets within it by key. Callers pass
 * back the object loadFile returned.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface StorageProvider {

    /**
     * The default does nothing, so implementations that need no change notification can leave it
     * out.
     */
    default void notifyChanged(Object storage, String key) {
    }

    void setValue(Object storage, String key, Object value);

    Object getValueOf(Object location);

    List<String> getStringList2(Object storage, String key, List<String> defaultValue);

    List<?> readList(Object storage, String key, List<?> defaultValue);

    Set<String> getKeys2(Object storage, String key);

    boolean hasValue(Object storage, String key);

    Object getObject(Object storage, String key);

    File getFile();

    Object loadFile(File file) throws IOException;

    void saveFile(Object storage, File file) throws IOException;

}
