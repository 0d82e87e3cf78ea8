/*
 * Same keyed document access as DataStorage, but without getDataFile or updateList; delete is a
 * no-op unless overridden.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.Set;

public interface LegacyDataStorage {

    Object open(File inputFile);

    void load(Object documentObj, File destFile);

    default void delete(Object documentObj, String path) {
    }

    void write(Object documentObj, String path, Object obj);

    Object read(Object documentObj, String path);

    Set<String> readKeys(Object documentObj, String path);

}
