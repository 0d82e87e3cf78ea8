package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface DataStore {

    Object convert(Object data);

    default void remove(Object data, String key) {}

    List<String> getStringList(Object data, String key, List<String> list);

    Object get(Object data, String key);

    boolean contains(Object data, String key);

    Set<String> getKeys(Object data, String key);

    List<?> getList(Object data, String key, List<?> def);

    void set(Object data, String key, Object value);

    File getFile();

    /**
     * Reads the data file.
     *
     * @param file - The data file
     * @return The object that represents the data file
     * @see #writeFile(Object, File)
     */
    Object readFile(File file) throws IOException;

    /**
     * Writes the data file to filesystem.
     *
     * @param object - The object that represents the data file
     * @param file   - The data file
     * @see #readFile(File)
     */
    void writeFile(Object object, File file) throws IOException;
}
