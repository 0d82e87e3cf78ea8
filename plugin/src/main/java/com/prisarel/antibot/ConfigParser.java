/*
 * Abstract base for reading and writing Config objects from strings, files, readers and streams,
 * with a registry of shared instances keyed by class. The registry is filled once when the class
 * loads, and get returns the registered instance, or null for a class never registered.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public abstract class ConfigParser {

    static final Map<Class<? extends ConfigParser>, ConfigParser> parsers = new HashMap<>();

    static {
        // Each registration is wrapped on its own, so a NoClassDefFoundError leaves that entry out
        // while the other can still register.
        try {
            parsers.put(YamlConfig.class, new YamlConfig());
        } catch (NoClassDefFoundError ignored) {
        }
        try {
            parsers.put(BinarySerializer.class, new BinarySerializer());
        } catch (NoClassDefFoundError ignored) {
        }
    }

    public abstract Config parse(String payload);

    public abstract Config parse(String payload, Config def);

    public abstract Config load(File file, Config def) throws IOException;

    public abstract Config load(File file) throws IOException;

    public abstract Config load(Reader reader, Config def);

    public abstract Config load(Reader reader);

    public abstract Config load(InputStream inputStream, Config def);

    public abstract Config load(InputStream inputStream);

    public abstract void save(Config config, File file) throws IOException;

    public abstract void save(Config config, Writer writer);

    public static ConfigParser get(Class<? extends ConfigParser> clazz) {
        return parsers.get(clazz);
    }
}
