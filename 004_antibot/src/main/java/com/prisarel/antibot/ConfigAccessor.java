/*
 * Hides a configuration library behind untyped Object sections: load reads a file, section picks
 * the part to use, the key methods read and change it, and save writes it back.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface ConfigAccessor {
    File file();
    Object section(Object configuration);
    void set(Object section, String key, Object value);
    /**
     * The default does nothing, so removal only takes effect in an implementation that overrides
     * it.
     */
    default void remove(Object section, String key) {}

    Set<String> keys(Object section, String prefix);

    boolean contains(Object section, String key);
    Object get(Object section, String key);

    List<?> list(Object section, String key, List<?> def);

    List<String> stringList(Object section, String key, List<String> def);

    Object load(File file) throws IOException;

    void save(Object section, File file) throws IOException;
}
