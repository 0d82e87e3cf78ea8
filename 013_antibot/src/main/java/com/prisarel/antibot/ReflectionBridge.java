/*
 * Adapts the DataStorage calls to ConfigNode by casting each opaque configuration object in
 * asMapping and forwarding the call. Loading and saving go through the provider registered for
 * ConfigFormat, and the data folder comes from the plugin held by the wrapped listener.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

class ReflectionBridge implements DataStorage {
   final ConnectionListener delegate;

   private static int absentFlag;
   private static int presentFlag = Integer.reverse(Integer.MIN_VALUE);

   static {
      absentFlag = Integer.reverse(0);
   }

   @Override
   public void set(Object configuration, String path, Object value) {
      asMapping(configuration).set(path, value);
   }

   ReflectionBridge(ConnectionListener connectionListener) {
      this.delegate = connectionListener;
   }

   @Override
   public boolean contains(Object configuration, String path) {
      // A path counts as present when its value is non-null; the result is the low bit of
      // presentFlag or absentFlag.
      return asMapping(configuration).get(path, null) != null ? (presentFlag & 1) != 0 : (absentFlag & 1) != 0;
   }

   @Override
   public List<?> getList(Object configuration, String path, List<?> def) {
      return asMapping(configuration).getList(path, def);
   }

   @Override
   public void save(Object configuration, File file) throws IOException {
      ConfigProvider.getProvider(ConfigFormat.class).save(asMapping(configuration), file);
   }

   @Override
   public Object load(File file) throws IOException {
      return ConfigProvider.getProvider(ConfigFormat.class).load(file);
   }

   @Override
   public List<String> getStringList(Object configuration, String path, List<String> def) {
      try {
         Object value = asMapping(configuration).get(path, def);
         // A value that is not a List, or a ClassCastException, yields def; the elements are not
         // checked to be Strings.
         return value instanceof List ? (List) value : def;
      } catch (ClassCastException e) {
         return def;
      }
   }

   @Override
   public File getDataFolder() {
      return delegate.plugin.getDataFolder();
   }

   @Override
   public Set<String> getKeys(Object configuration, String path) {
      // An empty path lists root keys, otherwise the keys of that section; empty-string keys are
      // dropped, and the result is copied into a new HashSet.
      Collection collection = path.isEmpty() ? asMapping(configuration).getKeys() : asMapping(configuration).getSection(path).getKeys();
      collection.removeIf((Predicate<String>) String::isEmpty);
      return new HashSet<>(collection);
   }

   @Override
   public ConfigNode asMapping(Object configuration) {
      // Throws ClassCastException when the object is not a ConfigNode.
      return (ConfigNode) configuration;
   }

   @Override
   public Object get(Object configuration, String path) {
      return asMapping(configuration).getValue(path);
   }
}
