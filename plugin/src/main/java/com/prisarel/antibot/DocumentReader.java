/*
 * Abstract contract for loading Config objects from files, streams, readers or text and storing
 * them to a File or Writer. A static map holds one parser instance per parser class.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public abstract class DocumentReader {
    /**
     * Filled once in the static initializer, which the JVM runs under its class-initialization
     * lock.
     */
    private static final Map<Class<? extends ConfigParser>, ConfigParser> parserRegistry;

    static {
        parserRegistry = new HashMap<>();
        // Each parser is registered in its own try block, so a parser whose dependencies are
        // absent at runtime is left out while the other can still register.
        try {
            parserRegistry.put(YamlConfig.class, new YamlConfig());
        } catch (NoClassDefFoundError ignored) {}
        try {
            parserRegistry.put(BinarySerializer.class, new BinarySerializer());
        } catch (NoClassDefFoundError ignored) {}
    }

    public abstract Config readFile(Reader reader, Config defaults);
    public abstract Config readFile(File file, Config defaults);
    public abstract Config readFile(File file);
    public abstract Config readFile(InputStream inputStream);
    public abstract Config readFile(InputStream inputStream, Config defaults);
    public abstract Config readFile(String path, Config defaults);
    public abstract Config parseText(String text);
    /**
     * These two overloads take a Config and a destination and return nothing.
     */
    public abstract void readFile(Config source, File output);
    public abstract void readFile(Config source, Writer writer);
}
