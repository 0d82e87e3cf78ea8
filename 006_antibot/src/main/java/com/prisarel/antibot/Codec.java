/*
 * Keeps one shared instance per concrete subclass in a static registry that is filled once, when
 * the class initializes, and returns those instances through forClass. Each registration is tried
 * separately, and a NoClassDefFoundError is swallowed, so a subclass whose dependencies are
 * missing at runtime is left out instead of breaking class loading.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public abstract class Codec {

    private static final Map<Class<? extends Codec>, Codec> registry = new HashMap<>();

    static {
        try {
            registry.put(YamlConfigLoader.class, new YamlConfigLoader());
        } catch (NoClassDefFoundError ignored) {
        }
        try {
            registry.put(GsonConfigManager.class, new GsonConfigManager());
        } catch (NoClassDefFoundError ignored) {
        }
    }

    public abstract ConfigNode loadFile(File file) throws IOException;

    public abstract void saveFile(ConfigNode rootNode, File file) throws IOException;

    public abstract ConfigNode loadStringWithOptions(String content, ConfigNode options);

    public abstract ConfigNode loadStream(InputStream inputStream);

    public abstract ConfigNode loadStreamWithOptions(InputStream inputStream, ConfigNode options);

    public abstract ConfigNode loadFileWithOptions(File file, ConfigNode options) throws IOException;

    public abstract ConfigNode parseString(String content);

    public abstract ConfigNode loadWithOptions(Reader reader, ConfigNode options);

    /**
     * Returns null for any class that was never registered, including one whose registration
     * failed during static initialization.
     */
    public static Codec forClass(Class<? extends Codec> codecClass) {
        return registry.get(codecClass);
    }

    public abstract ConfigNode loadReader(Reader reader);

    public abstract void dump2(ConfigNode rootNode, Writer writer);
}
