/*
 * Declares how a config object is loaded and saved, how values are written at a path, and how
 * string lists are read with defaults. The default two-argument write does nothing.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;

public interface DataStore {
    public Object load(Object config);

    public void save(Object config, File file);

    public void write(Object config, String path, Object value);

    public List<String> read(Object config, String path, List<String> defaults);

    public File getFile();

    public default void write(Object source, String target) {
    }
}
