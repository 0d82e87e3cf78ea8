/*
 * Declares abstract loading and saving of Config from streams, readers, strings and files, and
 * keeps the shared ConfigParser.parsers map keyed by parser class.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;

public abstract class ServiceRegistry {

    public abstract Config load(InputStream in);

    public abstract Config loadWithDefaults(InputStream in, Config defaults);

    public abstract Config load(Reader in);

    public abstract Config loadWithDefaults(Reader in, Config defaults);

    public abstract void save(Config config, Writer out);

    public abstract Config fromString(String source);

    public abstract Config fromFile(File file);

    public abstract void save(Config config, File file);

    /**
     * Returns null for a class that has no parser in the map; being a static method here, calling
     * it first runs the static block below.
     */
    public static ConfigParser getParser(Class<? extends ConfigParser> clazz) {
        return ConfigParser.parsers.get(clazz);
    }

    static {
        // Each parser is added in its own try, so a NoClassDefFoundError while creating one leaves
        // only that parser out of the map.
        ConfigParser.parsers = new HashMap<>();
        try {
            ConfigParser.parsers.put(YamlConfig.class, new YamlConfig());
        } catch (NoClassDefFoundError ignored) {}
        try {
            ConfigParser.parsers.put(BinarySerializer.class, new BinarySerializer());
        } catch (NoClassDefFoundError ignored) {}
    }

}
