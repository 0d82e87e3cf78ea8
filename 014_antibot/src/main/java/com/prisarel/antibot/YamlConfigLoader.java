/*
 * Reads and writes configuration as YAML, turning each document into a LinkedHashMap wrapped in a
 * ConnectionHolder2 that may be chained to an inherited holder. Every load and save goes through a
 * Yaml instance taken from a ThreadLocal. The one-argument loads delegate with no inherited
 * holder, and the file methods open and close their streams themselves.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.guava.common.base.Charsets;
import com.prisarel.antibot.lib.snakeyaml.Yaml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class YamlConfigLoader extends ConfigFormat {

  /**
   * ThreadLocal.get returns a separate Yaml for each thread, so concurrent loads do not share one
   * instance.
   */
  private final ThreadLocal<Yaml> yamlHolder = new YamlThreadLocal(this);

  @Override
  public ConnectionHolder2 loadFile(File file) throws IOException {
    return load(file, null);
  }

  @Override
  public ConnectionHolder2 loadStream(InputStream stream) {
    return load(stream, null);
  }

  @Override
  @SuppressWarnings("unchecked")
  public ConnectionHolder2 load(InputStream stream, ConnectionHolder2 inherit) {
    Map<String, Object> map = yamlHolder.get().loadAs(stream, LinkedHashMap.class);
    // An empty document parses to null, and an empty map is used instead so callers always get a
    // holder.
    if (map == null) map = new LinkedHashMap<>();
    return new ConnectionHolder2(map, inherit);
  }

  @Override
  @SuppressWarnings("unchecked")
  public ConnectionHolder2 loadString(String data, ConnectionHolder2 inherit) {
    Map<String, Object> map = yamlHolder.get().loadAs(data, LinkedHashMap.class);
    if (map == null) map = new LinkedHashMap<>();
    return new ConnectionHolder2(map, inherit);
  }

  @Override
  public ConnectionHolder2 loadReader(Reader reader) {
    return load(reader, null);
  }

  @Override
  @SuppressWarnings("unchecked")
  public ConnectionHolder2 load(Reader reader, ConnectionHolder2 inherit) {
    Map<String, Object> map = yamlHolder.get().loadAs(reader, LinkedHashMap.class);
    if (map == null) map = new LinkedHashMap<>();
    return new ConnectionHolder2(map, inherit);
  }

  @Override
  public ConnectionHolder2 loadFromString(String string) {
    return loadString(string, null);
  }

  @Override
  public void save(ConnectionHolder2 collection, Writer writer) {
    // Dumps the holder's backing map directly and leaves the writer open for the caller to close.
    yamlHolder.get().dump(collection.map, writer);
  }

  @Override
  public void save(ConnectionHolder2 collection, File file) throws IOException {
    // Writes UTF-8 regardless of the platform default, and try-with-resources closes the file even
    // if dumping fails.
    try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), Charsets.UTF_8)) {
      save(collection, writer);
    }
  }

  @Override
  public ConnectionHolder2 load(File file, ConnectionHolder2 inherit) throws IOException {
    // The stream is closed after loading, whether parsing succeeds or throws.
    try (FileInputStream is = new FileInputStream(file)) {
      return load(is, inherit);
    }
  }
}
