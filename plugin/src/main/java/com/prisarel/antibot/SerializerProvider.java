/*
 * Abstract base for config serializers. Subclasses read a Config from an InputStream, Reader, File
 * or String, and write one to a Writer or File. The parse variants also take an existing Config
 * along with the source. A static registry holds one shared instance per parser class and is
 * filled once, when the class loads.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public abstract class SerializerProvider {

    /**
     * Keyed by concrete parser class and written only in the static initializer below.
     */
    private static final Map<Class<? extends ConfigParser>, ConfigParser> registry = new HashMap<>();

    static {
        // Each backend gets its own try, so a NoClassDefFoundError from a library missing for one
        // leaves the other registered. The missing one simply has no entry.
        try {
            registry.put(YamlConfig.class, new YamlConfig());
        } catch (NoClassDefFoundError noClassDefFoundError) {
            // parser backend not available on the classpath
        }
        try {
            registry.put(BinarySerializer.class, new BinarySerializer());
        } catch (NoClassDefFoundError noClassDefFoundError) {
            // parser backend not available on the classpath
        }
    }

    public abstract Config parseStream(InputStream inputStream, Config config);

    public abstract Config loadFrom(String string);

    public abstract Config parseReader(Reader reader, Config config);

    public abstract Config parseFile(File file, Config config);

    public abstract void writeTo(Config config, Writer writer);

    public abstract Config parseString(String string, Config config);

    public abstract void writeFile(Config config, File file);

    public abstract Config readDocument(Reader reader);

}
