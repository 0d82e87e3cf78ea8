package com.prisarel.antibot;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

/**
 * DataSerializer defines operations for serializing/deserializing Config data
 * and provides access to registered ConfigParser instances by type.
 */
public abstract class DataSerializer {

    private static Map<Class<? extends ConfigParser>, ConfigParser> registry;

    /**
     * Writes the config to a writer.
     *
     * @param config the config to write
     * @param out    the writer
     */
    public abstract void writeTo(Config config, Writer out);

    /**
     * Writes the config to a file.
     *
     * @param config the config to write
     * @param file   the file path
     */
    public abstract void writeFile(Config config, File file);

    /**
     * Reads a config from a file.
     *
     * @param file the file path
     * @return the parsed config
     */
    public abstract Config readFile(File file);

    /**
     * Reads a config from an input stream.
     *
     * @param stream the input stream
     * @param config the target config
     * @return the resulting config
     */
    public abstract Config readStream(InputStream stream, Config config);

    /**
     * Parses a config from a Reader.
     *
     * @param reader source reader for the serialized config
     * @return the parsed config
     */
    public abstract Config readFrom(Reader reader);

    /**
     * Parses a config from a string.
     *
     * @param element the serialized config
     * @return the parsed config
     */
    public abstract Config fromString(String element);

    /**
     * Returns the registered instance for the given parser type.
     *
     * @param clazz the type of the parser
     * @return the parser instance
     */
    public static ConfigParser getInstance(Class<? extends ConfigParser> clazz) {
        // Class keys compare by identity, so only the exact registered type matches and a subclass
        // is not found. A type with no entry gives null rather than an exception, so callers must
        // check for null before use.
        return ConfigParser.parsers.get(clazz);
    }

}
