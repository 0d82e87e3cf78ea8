/*
 * Defines the operations for turning strings, readers, streams and files into ConfigDocument
 * values and writing them back, and keeps one shared instance for each concrete subclass. The
 * static block fills a registry with a FileStore and a JsonConfigStore, and forType returns that
 * shared instance by class.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public abstract class AdapterFactory {
    /**
     * Keyed by concrete class and filled only in the static initializer. It is not synchronized,
     * so it is only read after class loading.
     */
    private static final Map<Class<? extends AdapterFactory>, AdapterFactory> registry = new HashMap<>();
    public abstract ConfigDocument fromString(String str);

    public abstract ConfigDocument read(Reader reader, ConfigDocument configDocument);

    public abstract ConfigDocument readFile(File file, ConfigDocument configDocument) throws IOException;

    public abstract ConfigDocument loadFile(File file) throws IOException;

    public abstract ConfigDocument readStream(InputStream inputStream);

    public abstract void write(ConfigDocument configDocument, Writer writer);

    public abstract void saveFile(ConfigDocument configDocument, File file) throws IOException;

    public abstract ConfigDocument readStream(InputStream inputStream, ConfigDocument configDocument);

    public abstract ConfigDocument read(Reader reader);

    static {
        // Each registration sits in its own try block, so a NoClassDefFoundError for one subclass
        // leaves only that entry out of the registry.
        try {
            registry.put(FileStore.class, new FileStore());
        } catch (NoClassDefFoundError ignored) {
        }
        try {
            registry.put(JsonConfigStore.class, new JsonConfigStore());
        } catch (NoClassDefFoundError ignored) {
        }
    }

    /**
     * Returns null for a type that was never registered or whose registration failed.
     */
    public static AdapterFactory forType(Class<? extends AdapterFactory> type) {
        return registry.get(type);
    }

    public abstract ConfigDocument fromString(String str, ConfigDocument configDocument);
}
