/*
 * Keeps configuration backends in a static map keyed by their implementation class and hands them
 * out through forType. Each backend reads and writes ConfigNode trees from files, readers, streams
 * or strings. The WithDefault variants also take a defaults node alongside the input. The map is
 * filled once during class initialization and is only read afterwards.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public abstract class ConfigProviderRegistry {

    /**
     * Only the static initializer fills this map, so forType returns null for any class that was
     * never put here.
     */
    private static final Map<Class<? extends ConfigProviderRegistry>, ConfigProviderRegistry> providers = new HashMap();

    // Providers whose dependencies are missing at runtime are skipped.
    static {
        try {
            providers.put(ConfigFileType.class, new ConfigFileType());
        } catch (NoClassDefFoundError ignored) {
        }
        try {
            providers.put(JsonConfigLoader.class, new JsonConfigLoader());
        } catch (NoClassDefFoundError ignored) {
        }
    }

    public abstract void save(ConfigNode node, File file) throws IOException;

    public abstract ConfigNode load(File file) throws IOException;

    public static ConfigProviderRegistry forType(Class<? extends ConfigProviderRegistry> type) {
        return providers.get(type);
    }

    public abstract ConfigNode loadWithDefault(File file, ConfigNode defaults) throws IOException;

    public abstract ConfigNode parseWithDefault(String str, ConfigNode defaults);

    public abstract ConfigNode read(Reader reader);

    public abstract ConfigNode readStream(InputStream stream);

    public abstract void write(ConfigNode node, Writer writer);

    public abstract ConfigNode readWithDefault(Reader reader, ConfigNode defaults);

    public abstract ConfigNode fromString(String str);

    public abstract ConfigNode readStreamWithDefault(InputStream stream, ConfigNode defaults);
}
