/*
 * Declares a storage layer for untyped config objects: load2 and save2 move a config object to and
 * from a File, and the other methods read, write, test, list or copy values at a path inside one.
 * Implementations that do not override remove get a default that does nothing.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface StorageBackend {

   Object load2(File file) throws IOException;

   void save2(Object set, File file) throws IOException;

   void set2(Object config, String string, Object object);

   Object get2(Object config, String string);

   default void remove(Object config, String path) {
   }

   boolean contains(Object config, String path);

   List<?> filter(Object config, String string, List<?> list);

   List<String> merge(Object config, String path, List<String> strings);

   Set<String> keys(Object config, String path);

   Object snapshot(Object config);

   File getFile();
}
