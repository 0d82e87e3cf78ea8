/*
 * Store contract keyed by a property object and name: put values, merge string lists, list keys,
 * and save or load whole properties through files.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;
import java.util.Set;

public interface DataStore2 {

    File getDataFile();

    void putValue(Object prop, String name, Object value);

    List<String> mergeList(Object prop, String name, List<String> value);

    Object loadValue(Object prop);

    void saveToFile(Object prop, File out);

    Object loadFromFile(File from);

    Set<String> keysOf(Object prop, String name);

}
