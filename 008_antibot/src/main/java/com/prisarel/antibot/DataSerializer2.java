/*
 * Declares the load and save operations a config serializer offers. When the class loads, it fills
 * the shared parser registry with a fresh map keyed by serializer class.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;

public abstract class DataSerializer2 {

    static {
        // Registers each serializer only if its classes can be loaded
        SerializerRegistry.parsers = new HashMap<>();
        // Each put has its own try, so if one class fails to load, the other serializer is still
        // registered.
        try {
            SerializerRegistry.parsers.put(YamlConfig.class, new YamlConfig());
        } catch (NoClassDefFoundError ignored) {
        }
        try {
            SerializerRegistry.parsers.put(BinarySerializer.class, new BinarySerializer());
        } catch (NoClassDefFoundError ignored) {
        }
    }

    public abstract Config loadFile(File file, Config config);

    public abstract Config loadStream(InputStream stream);

    public abstract Config loadReader(Reader reader);

    public abstract Config loadString(String content, Config from);

    public abstract void saveFile(Config config, File output);

    public abstract Config parseString(String content);
}
