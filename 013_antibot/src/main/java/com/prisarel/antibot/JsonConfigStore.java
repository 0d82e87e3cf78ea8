/*
 * Reads and writes ConfigNode trees as JSON with Gson, mapping the top-level object to an
 * insertion-ordered LinkedHashMap. Every reader, stream and file read funnels into read(Reader,
 * parent), and file writes go through write(ConfigNode, Writer). Both sides use UTF-8 for byte
 * I/O.
 */
package com.prisarel.antibot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.prisarel.antibot.lib.guava.common.base.Charsets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;

public class JsonConfigStore extends DataFormat {

  /**
   * Nulls are kept in the output, which is indented. Any ConfigNode met while serializing is
   * handled by ValueSerializer, which receives this store.
   */
  private final Gson gson =
      new GsonBuilder().serializeNulls().setPrettyPrinting().registerTypeAdapter(ConfigNode.class, new ValueSerializer(this))
          .create();

  JsonConfigStore() {}

  @Override
  public ConfigNode read(Reader reader) {
    return read(reader, null);
  }

  @Override
  public ConfigNode readFile(File file) throws IOException {
    return readFile(file, null);
  }

  @Override
  public void write(ConfigNode c, Writer writer) {
    // Only the node's values map is serialized, so the top level of the output is a plain JSON
    // object.
    gson.toJson(c.values, writer);
  }

  @Override
  public ConfigNode read(Reader reader, ConfigNode parent) {
    // Gson yields null for empty input, and that null is replaced by an empty map so callers
    // always get a node. The same holds in parse.
    LinkedHashMap<String, Object> map = gson.fromJson(reader, LinkedHashMap.class);
    if (map == null) {
      map = new LinkedHashMap<>();
    }
    return new ConfigNode(map, parent);
  }

  @Override
  public ConfigNode parse(String s, ConfigNode parent) {
    LinkedHashMap<String, Object> map = gson.fromJson(s, LinkedHashMap.class);
    if (map == null) {
      map = new LinkedHashMap<>();
    }
    return new ConfigNode(map, parent);
  }

  @Override
  public ConfigNode read(InputStream stream, ConfigNode parent) {
    return read(new InputStreamReader(stream, Charsets.UTF_8), parent);
  }

  @Override
  public ConfigNode read(InputStream stream) {
    return read(stream, null);
  }

  @Override
  public ConfigNode parse(String s) {
    return parse(s, null);
  }

  @Override
  public ConfigNode readFile(File file, ConfigNode parent) throws IOException {
    // try-with-resources closes the file stream even when parsing throws.
    try (FileInputStream stream = new FileInputStream(file)) {
      return read(stream, parent);
    }
  }

  @Override
  public void writeFile(ConfigNode c, File file) throws IOException {
    // Closing the writer flushes it, whether write returns normally or throws.
    try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), Charsets.UTF_8)) {
      write(c, writer);
    }
  }
}
