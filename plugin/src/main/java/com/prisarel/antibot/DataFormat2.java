/*
 * Abstract base for loading, saving, reading and writing Config objects from files, streams,
 * readers and writers. It also holds a static registry of parser instances that is filled once
 * when the class loads.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public abstract class DataFormat2 {

    private static final Map<Class<? extends ConfigParser>, ConfigParser> registry;

    static {
        registry = new HashMap<>();
        // Each parser is registered in its own try block. If one class is unavailable, the other
        // parser is still registered and the class still loads.
        try {
            registry.put(YamlConfig.class, new YamlConfig());
        } catch(NoClassDefFoundError ignored) {}
        try {
            registry.put(BinarySerializer.class, new BinarySerializer());
        } catch(NoClassDefFoundError ignored) {}
    }

    public abstract Config load(File file, Config defaults);

    public abstract Config load(File file);

    public abstract void save(Config config, File file);

    public abstract Config read(InputStream inputstream);

    public abstract void write(Config config, Writer filewriter);

    public abstract Config readWithDefault(InputStream inputstream, Config config);

    public abstract Config parse(Reader reader);
}
