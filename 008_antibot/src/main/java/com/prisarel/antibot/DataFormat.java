/*
 * Abstract base for config formats that load a Config from files, strings or streams and save one
 * to files or writers. A static registry, built when the class loads, keeps one shared instance
 * per concrete format class.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.InputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public abstract class DataFormat {

    /**
     * Keyed by subclass; a format that failed to construct has no entry.
     */
    private static final Map<Class<? extends DataFormat>, DataFormat> formats;

    static {
        // formats whose dependencies are missing at runtime are skipped
        formats = new HashMap<Class<? extends DataFormat>, DataFormat>();
        try {
            formats.put(YamlConfig.class, new YamlConfig());
        } catch (java.lang.NoClassDefFoundError ignored) {
        }
        try {
            formats.put(BinarySerializer.class, new BinarySerializer());
        } catch (java.lang.NoClassDefFoundError ignored) {
        }
    }

    public abstract Config loadFromFile(File file, Config defaultConfig);

    public abstract Config fromString(String string);

    public abstract void saveToFile(Config providedConfig, File file);

    public abstract Config readStream(InputStream inputStream);

    public abstract Config readStreamWithDefault(InputStream inputStream, Config defaultConfig);

    public abstract void writeTo(Config providedConfig, Writer writer);
}
