/*
 * A registry of configuration formats, keyed by implementation class, whose instances parse text,
 * files, streams or readers into ConfigNode trees (optionally merged with defaults) and write
 * trees back out. The map is filled once at class load, and getInstance only reads it.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public abstract class DataFormat {

  /**
   * Holds one shared instance per format class; getInstance returns null for a class not put here.
   */
  private static final Map<Class<? extends DataFormat>, DataFormat> instances = new HashMap<>();

  static {
    // Each format is registered in its own try, so a NoClassDefFoundError while building one
    // leaves that format out but still registers the other.
    try {
      instances.put(YamlConfigLoader.class, new YamlConfigLoader());
    } catch (NoClassDefFoundError ignored) {
    }

    try {
      instances.put(JsonConfigStore.class, new JsonConfigStore());
    } catch (NoClassDefFoundError ignored) {
    }
  }

  public abstract ConfigNode parse(String content, ConfigNode defaults);

  public abstract ConfigNode fromString(String content);

  public abstract ConfigNode loadFile(File file, ConfigNode defaults) throws IOException;

  public abstract ConfigNode loadFile(File file) throws IOException;

  public abstract void writeFile(ConfigNode node, File file) throws IOException;

  public abstract ConfigNode parseStream(InputStream stream, ConfigNode defaults);

  public abstract ConfigNode parseStream(InputStream stream);

  public abstract void write(ConfigNode node, Writer writer);

  public abstract ConfigNode parseReader(Reader reader, ConfigNode defaults);

  public abstract ConfigNode parseReader(Reader reader);

  public static DataFormat getInstance(Class<? extends DataFormat> type) {
    return instances.get(type);
  }
}
