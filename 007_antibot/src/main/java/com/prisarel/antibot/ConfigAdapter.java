/*
 * Wraps ConfigDocument behind the StorageBackend interface so that callers pass opaque handles,
 * which snapshot casts back to the document. Files are loaded and saved through ConfigFormat's
 * DocumentFormat handler, and the backing file comes from the owning plugin.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ConfigAdapter implements StorageBackend {
  /**
   * Java masks int shift distances to five bits, so 2^23 >>> 23 gives 1 and 2^23 << 9 overflows to
   * 0; the flag therefore equals 1.
   */
  private static int foundFlag = 8388608 >>> 119 | 8388608 << -119;

  private static int defaultFlag = 0 >>> 173 | 0 << -173;

  final ProxyBridgePlugin adapter;

  @Override
  public ConfigDocument snapshot(Object handle) {
    return (ConfigDocument)handle;
  }

  @Override
  public boolean contains(Object handle, String key) {
    // Because foundFlag is 1 and defaultFlag is 0, this is true only when the key maps to a
    // non-null value.
    return (snapshot(handle).getOrDefault(key, null) != null) ? ((foundFlag & 0x1) != 0) : ((defaultFlag & 0x1) != 0);
  }

  @Override
  public void set2(Object handle, String key, Object value) {
    snapshot(handle).set(key, value);
  }

  @Override
  public Set<String> keys(Object handle, String prefix) {
    Collection<String> keys = prefix.isEmpty() ? snapshot(handle).getKeys() : snapshot(handle).getSection(prefix).getKeys();
    // This edits the returned key collection in place, so it must be mutable; the HashSet copy
    // then detaches the result from the document.
    keys.removeIf(String::isEmpty);
    return new HashSet<>(keys);
  }

  @Override
  public File getFile() {
    return this.adapter.plugin.getHandler();
  }

  @Override
  public void save2(Object handle, File file) throws IOException {
    ConfigFormat.forClass(DocumentFormat.class).save(snapshot(handle), file);
  }

  @Override
  public List<?> filter(Object handle, String key, List<?> defaultValue) {
    return snapshot(handle).getList(key, defaultValue);
  }

  @Override
  public List<String> merge(Object handle, String key, List<String> defaultValue) {
    try {
      Object value = snapshot(handle).getOrDefault(key, defaultValue);
      // The cast does not check element types, so a list of other objects passes through
      // unchanged.
      return (value instanceof List) ? (List<String>)value : defaultValue;
    } catch (ClassCastException e) {
      return defaultValue;
    } 
  }

  ConfigAdapter(ProxyBridgePlugin adapter) {
    this.adapter = adapter;
  }

  @Override
  public Object load2(File file) throws IOException {
    return ConfigFormat.forClass(DocumentFormat.class).load(file);
  }

  @Override
  public Object get2(Object handle, String key) {
    return snapshot(handle).get(key);
  }
}
