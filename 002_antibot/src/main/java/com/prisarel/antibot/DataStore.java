/*
 * Declares a keyed data store in which values are read and written by a section object plus a path
 * string, and whole sections are loaded from and saved to files.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface DataStore {
   Object read(Object source);

   /**
    * Does nothing by default, so an implementation overrides it only if it must react after an
    * object is loaded from a path.
    */
   default void onLoaded(Object object, String path) {
   }

   File getFile();

   boolean hasKey(Object section, String path);

   Set<String> readKeys(Object section, String path);

   Object readValue(Object section, String path);

   List<String> readStrings(Object section, String path, List<String> defaults);

   List<?> readList(Object section, String path, List<?> defaults);

   void writeValue(Object section, String path, Object value);

   Object load2(File file) throws IOException;

   void save2(Object section, File file) throws IOException;
}
