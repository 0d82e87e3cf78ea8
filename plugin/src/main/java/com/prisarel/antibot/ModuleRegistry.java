/*
 * Defines abstract config reading and writing through files, streams, readers and writers, and
 * keeps a static table of shared parser instances keyed by class. The table is filled once at
 * class load, and getModule reads it, returning null for any class that did not register.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public abstract class ModuleRegistry {

    private static final Map<Class<? extends ConfigParser>, ConfigParser> registry;

    // Formats whose backing classes are missing at runtime are skipped
    static {
        registry = new HashMap<>();
        // Each parser is created in its own try block, so one missing library does not keep the
        // other parser from registering.
        try {
            registry.put(YamlConfig.class, new YamlConfig());
        } catch (NoClassDefFoundError ignored) {
        }
        try {
            registry.put(BinarySerializer.class, new BinarySerializer());
        } catch (NoClassDefFoundError ignored) {
        }
    }

    public abstract Config lookup(String key);

    public abstract Config readFileWithDefault(File file, Config defaults);

    public abstract Config readFile(File file);

    public abstract void writeFile(Config config, File file);

    public abstract Config readStream(InputStream input);

    public abstract void writeWriter(Config config, Writer writer);

    public abstract Config readStreamWithConfig(InputStream input, Config defaults);

    public abstract Config readReader(Reader reader);

    /**
     * Returns the single instance built at class load, shared by all callers.
     */
    public static ConfigParser getModule(Class<? extends ConfigParser> type) {
        return registry.get(type);
    }

}
