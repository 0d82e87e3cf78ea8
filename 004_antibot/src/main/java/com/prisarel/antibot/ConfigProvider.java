/*
 * Keeps a registry of configuration back ends. The static block puts one ConfigFileType and one
 * JsonConfigStore instance into a shared map keyed by their class, and forType looks one up by
 * class. Subclasses load, parse and write ConfigDocument values from files, strings, streams,
 * readers and writers.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public abstract class ConfigProvider {

    private static final Map<Class<? extends ConfigProvider>, ConfigProvider> PROVIDERS = new HashMap<>();

    static {
        // Each registration has its own guard, so if one class cannot be loaded
        // (NoClassDefFoundError) only that entry is left out and the other can still register.
        try {
            PROVIDERS.put(ConfigFileType.class, new ConfigFileType());
        } catch (NoClassDefFoundError ignored) {
        }
        try {
            PROVIDERS.put(JsonConfigStore.class, new JsonConfigStore());
        } catch (NoClassDefFoundError ignored) {
        }
    }

    public abstract ConfigDocument load(File file) throws IOException;

    /**
     * The Or variants take a fallback document for their source, alongside the plain versions.
     */
    public abstract ConfigDocument loadOr(File file, ConfigDocument fallback) throws IOException;

    public abstract void save(ConfigDocument doc, File file) throws IOException;

    public abstract ConfigDocument parseString(String raw);

    public abstract ConfigDocument parseStringOr(String raw, ConfigDocument fallback);

    public abstract ConfigDocument loadStream(InputStream stream);

    public abstract ConfigDocument loadStreamOr(InputStream stream, ConfigDocument fallback);

    public abstract ConfigDocument loadReader(Reader reader);

    public abstract ConfigDocument loadReaderOr(Reader reader, ConfigDocument fallback);

    public abstract void write(ConfigDocument doc, Writer writer);

    /**
     * Returns null for any class that never registered, including one whose registration failed in
     * the static block.
     */
    public static ConfigProvider forType(Class<? extends ConfigProvider> clazz) {
        return PROVIDERS.get(clazz);
    }
}
