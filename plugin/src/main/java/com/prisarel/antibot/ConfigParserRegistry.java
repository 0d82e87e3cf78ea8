/*
 * Sets out the parse, load and save operations a config format must provide. It also keeps one
 * shared parser instance per parser class, filled once when the class is initialized. Each format
 * is registered in its own try, so a missing YAML dependency does not stop the binary one from
 * being registered.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public abstract class ConfigParserRegistry {

    private static final Map<Class<? extends ConfigParser>, ConfigParser> registry = new HashMap<>();

    public abstract Config parseString(String s);

    public abstract Config load(File file, Config defaults);

    public abstract Config load(File file);

    public abstract Config load(Reader reader, Config defaults);

    public abstract void save(Config config, File file);

    public abstract Config load(InputStream input);

    public abstract void save(Config config, Writer writer);

    public abstract Config load(Reader reader);

    /**
     * Returns the shared instance, not a new one, or null when the class was never registered or
     * failed to load.
     */
    public static ConfigParser getInstance(Class<? extends ConfigParser> serializer) {
        return registry.get(serializer);
    }

    static {
        // Parsers whose dependencies are missing are skipped
        try {
            registry.put(YamlConfig.class, new YamlConfig());
        } catch (NoClassDefFoundError ignored) {
        }

        try {
            registry.put(BinarySerializer.class, new BinarySerializer());
        } catch (NoClassDefFoundError ignored) {
        }
    }

}
