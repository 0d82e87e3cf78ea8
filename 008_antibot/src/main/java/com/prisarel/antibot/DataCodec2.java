package com.prisarel.antibot;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for codecs that read and write {@link Config} data.<br>
 * Available implementations are registered once when the class loads.
 */
public abstract class DataCodec2 {
    
    /**
     * Holds only codecs whose constructors ran. A class missing here means its library was absent
     * when this class loaded.
     */
    private static final Map<Class<? extends DataCodec2>,
            DataCodec2> codecs; // Class -> Codec
    
    static {
        // A plain HashMap is enough because it is filled only during static initialization, which
        // completes before any other thread can use the class.
        codecs = new HashMap<>();
        // Each codec gets its own try, so one missing library does not stop the other codec from
        // registering.
        try {
            // Only NoClassDefFoundError is swallowed. Any other error from a constructor fails
            // initialization of DataCodec2 itself.
            codecs.put(YamlConfig.class, new YamlConfig());
        } catch (NoClassDefFoundError e) {
            // The required library isn't imported or is missing.
        }
        try {
            codecs.put(BinarySerializer.class, new BinarySerializer());
        } catch (NoClassDefFoundError e) {
            // The required library isn't imported or is missing.
        }
    }

    /**
     * Saves the configuration to the specified {@link File}.
     *
     * @param mapValues The map values.
     * @param config The data file.
     */
    public abstract void saveFile(Config mapValues, File config);

    /**
     * Returns a {@link Config} object by reading the specified {@link
     * File} object.
     *
     * @param string The data file.
     * @param mapValues Map values.
     */
    public abstract Config loadFile(File string, Config mapValues);

    /**
     * Returns a {@link Config} object by reading the specified {@link
     * InputStream} object.
     *
     * @param stream An {@link InputStream} object.
     * @param mapValues Map values.
     */
    public abstract Config loadStreamWithDefault(InputStream stream,
            Config mapValues);

    /**
     * Returns a {@link Config} object by reading the specified {@link
     * Reader} object.
     *
     * @param reader A {@link Reader} object.
     * @param mapValues Map values.
     */
    public abstract Config loadReader(Reader reader, Config mapValues);

    /**
     * Returns a {@link Config} object by reading the specified {@link
     * InputStream} object.
     *
     * @param stream An {@link InputStream} object.
     */
    public abstract Config loadStream(InputStream stream);

    /**
     * Returns a {@link Config} object by reading the specified {@link
     * String} object.
     *
     * @param string A {@link String} object.
     * @param mapValues Map values.
     */
    public abstract Config loadString(String string, Config mapValues);

    /**
     * Returns a {@link Config} object by reading the specified {@link
     * String} object.
     *
     * @param str A {@link String} object.
     */
    public abstract Config fromString(String str);

    /**
     * Returns a {@link Config} object by reading the specified {@link
     * Reader} object.
     *
     * @param reader The reader.
     */
    public abstract Config loadFromReader(Reader reader);

}
