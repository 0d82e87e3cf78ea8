/*
 * Abstracts a configuration backend: it loads and saves a file as an opaque config object and
 * reads, writes and tests values by path. Every config is passed as Object, so each implementation
 * has to cast it to its own type.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface ConfigAccessor {

    Object loadFile(File file) throws IOException;

    File getFile();

    void saveFile(Object config, File file) throws IOException;

    Object getValue(Object config);

    Object getObject(Object config, String path);

    List<?> getList2(Object config, String path, List<?> defaults);

    List<String> getStringList2(Object config, String path, List<String> defaults);

    Set<String> getSet(Object config, String path);

    void setObject(Object config, String path, Object value);

    /**
     * The default does nothing, so implementations that do not override it leave the key in place.
     */
    default void removeKey(Object config, String path) {
    }

    boolean hasKey(Object config, String path);
}
