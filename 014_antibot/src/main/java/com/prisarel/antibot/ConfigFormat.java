/*
 * Defines how a configuration tree of type ConnectionHolder2 is loaded from strings, files,
 * streams and readers, and how it is written back to a writer or file. The "Or" variants take a
 * default value as a fallback. A static registry built when the class loads maps each
 * implementation class to one shared instance, which getInstance looks up.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public abstract class ConfigFormat {

    private static final Map<Class<? extends ConfigFormat>, ConfigFormat> instances = new HashMap<>();

    static {
        // Each format is registered inside its own try block. A NoClassDefFoundError, which is
        // raised when a class that format needs is absent at runtime, then skips only that one
        // format.
        try {
            instances.put(YamlConfigLoader.class, new YamlConfigLoader());
        } catch (NoClassDefFoundError ignored) {
        }

        try {
            instances.put(CounterOwner.class, new CounterOwner());
        } catch (NoClassDefFoundError ignored) {
        }
    }

    public abstract ConnectionHolder2 loadFromString(String content);

    public abstract ConnectionHolder2 loadFile(File file) throws IOException;

    public abstract ConnectionHolder2 loadStringOr(String content, ConnectionHolder2 defaultValue);

    public abstract ConnectionHolder2 loadStreamOr(InputStream stream, ConnectionHolder2 defaultValue);

    /**
     * Returns the single shared instance for klazz, or null when nothing was registered for it,
     * including when its registration failed.
     */
    public static ConfigFormat getInstance(Class<? extends ConfigFormat> klazz) {
        return instances.get(klazz);
    }

    public abstract ConnectionHolder2 loadReaderOr(Reader reader, ConnectionHolder2 defaultValue);

    public abstract ConnectionHolder2 loadReader(Reader reader);

    public abstract void writeTo(ConnectionHolder2 root, Writer writer);

    public abstract ConnectionHolder2 loadStream(InputStream stream);

    public abstract void saveFile(ConnectionHolder2 root, File file) throws IOException;

    public abstract ConnectionHolder2 loadFileOr(File file, ConnectionHolder2 defaultValue) throws IOException;
}
