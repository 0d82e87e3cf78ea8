/*
 * Abstract contract for loading a Config from a name, file, reader, string or stream, mostly with
 * an optional default Config, and for saving one to a file or writer.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

public abstract class DataCodec {
    public abstract Config forName(String name);

    public abstract Config loadFile(File file, Config defaultConfig);

    public abstract Config loadFromReader(Reader reader, Config defaultConfig);

    public abstract void saveFile(Config config, File file);

    public abstract Config loadString(String content, Config defaultConfig);

    public abstract Config loadStream(InputStream inputStream);

    public abstract void saveWriter(Config config, Writer writer);

    public abstract Config loadStream(InputStream inputStream, Config defaultConfig);

    public abstract Config loadFromReader(Reader reader);

    public static ConfigParser getInstance(Class<? extends ConfigParser> clazz) {
        // Looks up a ConfigParser, not a DataCodec, in the static parsers registry keyed by class.
        return ConfigParser.parsers.get(clazz);
    }
}
