/*
 * Key-based access to a document object: open turns a File into that object, then callers read,
 * write, delete or list keys on it and pair it with a file again through load.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;
import java.util.Set;

public interface DataStorage {

    File getDataFile();

    Object open(File file);

    void write(Object data, String key, Object obj);

    /**
     * Does nothing unless an implementation overrides it.
     */
    default void delete(Object data, String key) {
    }

    Object read(Object data, String key);

    void load(Object data, File file);

    List<?> updateList(Object data, String key, List<?> list);

    Set<String> readKeys(Object data, String key);

}
