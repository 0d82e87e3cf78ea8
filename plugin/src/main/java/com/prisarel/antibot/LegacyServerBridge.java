/*
 * Reads and writes values in an untyped config object by path, and saves it to a file. Unlike
 * ServerBridge, it has no load or native-conversion method and its save declares no IOException.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;
import java.util.Set;

public interface LegacyServerBridge {
    File getDataFolder();
    void saveTo(Object cfg, File to);
    Object getValue(Object config, String path);
    void setValue(Object config, String path, Object val);
    List<?> readList(Object config, String path, List<?> def);
    boolean hasKey(Object config, String path);
    Set<String> getKeys(Object config, String path);
    List<String> mergeList(Object config, String path, List<String> values);

    /**
     * The default does nothing, so an implementation that does not override it ignores clears.
     */
    default void clearValue(Object config, String path) {}

}
