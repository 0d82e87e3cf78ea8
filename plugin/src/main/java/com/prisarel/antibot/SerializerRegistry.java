/*
 * Holds one shared instance of each available config parser, keyed by its class and filled once
 * when the class loads. Each registration catches NoClassDefFoundError, so a parser whose backing
 * classes are absent is left out instead of stopping class loading. The abstract methods declare
 * how a config is loaded from, or saved to, a file, reader, writer, stream or string.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public abstract class SerializerRegistry {

    /**
     * Written only in the static block; afterwards it is only read.
     */
    private static final Map<Class<? extends ConfigParser>, ConfigParser> parsers = new HashMap<>();

    static {
        try {
            parsers.put(YamlConfig.class, new YamlConfig());
        } catch (NoClassDefFoundError ignored) {
        }
        try {
            parsers.put(BinarySerializer.class, new BinarySerializer());
        } catch (NoClassDefFoundError ignored) {
        }
    }

    /**
     * Returns null for a type that is not registered, including one whose registration failed.
     */
    public static ConfigParser getInstance(Class<? extends ConfigParser> type) {
        return parsers.get(type);
    }

    public abstract Config fromName(String name);

    public abstract Config loadFile(File file, Config defaults);

    public abstract Config loadReader(Reader reader, Config defaults);

    public abstract void saveFile(Config config, File file);

    public abstract Config loadString(String content, Config defaults);

    public abstract Config loadStream(InputStream is);

    public abstract void saveWriter(Config config, Writer writer);

    public abstract Config readFrom(Reader reader);
}
