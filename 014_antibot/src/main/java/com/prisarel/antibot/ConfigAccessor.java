/*
 * Declares operations on a configuration object that is passed around as a plain Object, covering
 * loading it from a file, reading and writing keyed values and lists, listing keys under a prefix,
 * and saving it back.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface ConfigAccessor {

    void save2(Object main, File file) throws IOException;

    Object readValue(Object main, String key);

    /**
     * The default leaves the object unchanged, so implementations that do not override it silently
     * keep the key.
     */
    default void removeValue(Object main, String key) {
        // do nothing
    }

    List<String> readList(Object main, String key, List<String> defaultValues);

    void writeValue(Object main, String key, Object val);

    List<?> writeList(Object main, String key, List<?> list);

    Object load2(Object main);

    Object loadFrom(File file) throws IOException;

    boolean contains(Object main, String prefix);

    Set<String> readKeys(Object main, String prefix);

    File defaultFile();
}
