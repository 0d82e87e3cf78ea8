/*
 * Declares file-backed configuration storage. It loads a namespace object from a File and saves
 * one to a File, and reads values, lists and string sets by key within a namespace, some with
 * defaults.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;
import java.util.Set;

public interface ConfigStorage {

    File getFile();

    List<String> getStringListOr(Object namespace, String key, List<String> defaults);

    Object getValueOf(Object key);

    Object getValueAt(Object namespace, String key);

    void saveTo(Object namespace, File file);

    Object loadFrom(File file);

    List<?> getListOr(Object namespace, String key, List<?> defaults);

    Set<String> getStringSet(Object namespace, String key);
}
