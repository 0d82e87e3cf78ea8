/*
 * Declares the contract for turning strings, streams, readers and files into ConfigDocument values
 * and for writing them back, with "Default" variants that take no parameters document. It also
 * keeps one shared instance per concrete format class. The static block registers the YAML and
 * Gson formats at class load. getInstance looks a format up by its class and returns null for any
 * class that was never registered.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public abstract class ConfigFormat {

    /**
     * Written only by the static block below, so after class initialization it is only read.
     */
    private static final Map<Class<? extends ConfigFormat>,  ConfigFormat> formats = new HashMap<>();

    public abstract ConfigDocument parseString(String clazz);

    public abstract ConfigDocument readStream(InputStream s,  ConfigDocument parameters);

    public abstract ConfigDocument readFile(File f,  ConfigDocument parameters) throws IOException;

    public abstract ConfigDocument readReader(Reader r,  ConfigDocument parameters);

    public abstract ConfigDocument readStreamDefault(InputStream inputStream);

    public abstract ConfigDocument readFileDefault(File f) throws IOException;

    public abstract void writeFile(ConfigDocument document,  File config) throws IOException;

    public abstract ConfigDocument readReaderDefault(Reader sr);

    public static ConfigFormat getInstance(Class<? extends ConfigFormat> clazz) {
        return formats.get(clazz);
    }

    public abstract void writeWriter(ConfigDocument document,  Writer m);

    public abstract ConfigDocument fromString(String object,  ConfigDocument parameters);

    static {
        // Formats whose libraries are missing at runtime are skipped.
        try {
            // If the constructor throws NoClassDefFoundError, put never runs, so
            // getInstance(YamlConfigFormat.class) returns null.
            formats.put(YamlConfigFormat.class,  new YamlConfigFormat());
        } catch (NoClassDefFoundError noClassDefFoundError) {
        }
        try {
            // Independent of the YAML attempt, so one format can load without the other.
            formats.put(GsonConfigSerializer.class,  new GsonConfigSerializer());
        } catch (NoClassDefFoundError noClassDefFoundError) {
        }
    }
}
