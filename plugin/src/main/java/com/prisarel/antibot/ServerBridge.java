/*
 * Reads and writes values in an untyped config object by path, and loads and saves it through
 * files. Compared with LegacyServerBridge, it adds loadFrom and toNative, lets file operations
 * throw IOException, and lists keys through getKeys2.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface ServerBridge {
    File getDataFolder();
    void saveTo(Object cfg, File to) throws IOException;
    Object loadFrom(File file) throws IOException;
    Object getValue(Object config, String path);
    void setValue(Object config, String path, Object val);
    List<?> readList(Object config, String path, List<?> def);
    Object toNative(Object val);
    boolean hasKey(Object config, String path);
    Set<String> getKeys2(Object config, String path);
    List<String> mergeList(Object config, String path, List<String> values);

    /**
     * The default does nothing, so an implementation that does not override it ignores clears.
     */
    default void clearValue(Object config, String path) {}

}
