/*
 * Declares a path-based store of values, string lists and key sets, backed by a file. delete does
 * nothing unless an implementation overrides it.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;
import java.util.Set;

public interface DataStore3 {

  File getFile();

  void set(Object options, String path, Object value);

  List<String> getStrings(Object options, String path, List<String> defaultValue);

  default void delete(Object options, String path) {
  }

  Object load(Object source);

  boolean contains(Object options, String path);

  Object openFile(File file);

  List<?> setList(Object options, String path, List<?> list);

  Set<String> getKeys(Object options, String path);
}
