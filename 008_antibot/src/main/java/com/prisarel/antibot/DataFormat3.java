/*
 * Registry of config parser instances together with the abstract load and save API a format
 * implements. The static block creates one instance per parser class and skips any class whose
 * construction throws NoClassDefFoundError. Because of that, getInstance returns null for a parser
 * that failed or was never registered. The load overloads read from a stream, file, reader or
 * string, some of them with a defaults Config.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public abstract class DataFormat3 {

    private static final Map<Class<? extends ConfigParser>, ConfigParser> instances;

    static {
        instances = new HashMap<>();
        // parsers whose backing classes are missing at runtime are skipped
        try {
            instances.put(PrimaryConfigParser.class, new PrimaryConfigParser());
        } catch (NoClassDefFoundError e) {
        }
        try {
            instances.put(SecondaryConfigParser.class, new SecondaryConfigParser());
        } catch (NoClassDefFoundError e) {
        }
    }

    /**
     * The lookup matches the exact class key, so a subclass of a registered parser finds nothing.
     */
    public static ConfigParser getInstance(Class<? extends ConfigParser> instanceClazz) {
        return instances.get(instanceClazz);
    }

    public abstract Config load(InputStream is, Config defaults);

    public abstract void save(Config config, Writer writer);

    public abstract Config load(InputStream is);

    public abstract Config load(File file, Config defaults);

    public abstract Config load(Reader reader, Config defaults);

    public abstract Config load(String s, Config defaults);

}
