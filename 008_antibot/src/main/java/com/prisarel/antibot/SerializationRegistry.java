/*
 * Abstract base for config readers and writers, with a registry that holds one instance per
 * implementation class. The static block creates a YamlConfig and a BinarySerializer; if either
 * class cannot be loaded, its NoClassDefFoundError is swallowed and that entry is left out of the
 * map.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public abstract class SerializationRegistry {

    private static final Map<Class<? extends SerializationRegistry>, SerializationRegistry> implementations;

    static {
        implementations = new HashMap<>();
        // Only NoClassDefFoundError is caught; any other exception from a constructor makes
        // initialization of this class fail.
        try {
            implementations.put(YamlConfig.class, new YamlConfig());
        } catch (NoClassDefFoundError ignored) {

        }
        try {
            implementations.put(BinarySerializer.class, new BinarySerializer());
        } catch (NoClassDefFoundError ignored) {

        }
    }

    public abstract Config parseFromString(String input);

    public abstract void writeFile(Config config, File file);

    public abstract Config readFile(File file, Config output);

    public abstract Config readReader(Reader reader, Config output);

    public abstract Config readReaderOnly(Reader reader);

    public abstract Config readStream(InputStream inputStream);

    public abstract Config readStreamWithDefault(InputStream inputStream, Config input);

    public abstract Config readString(String input, Config config);

    public abstract void writeWriter(Config config, Writer writer);

    /**
     * Returns null for a class that was never registered or whose instance could not be created.
     */
    public static SerializationRegistry forType(Class<? extends SerializationRegistry> clazz) {
        return implementations.get(clazz);
    }
}
