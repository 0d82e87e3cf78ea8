/*
 * Defines the contract for reading ConfigNode trees from files, readers, streams and strings and
 * writing them back, plus a static registry mapping a provider class to one shared instance. The
 * static block fills the registry when the class loads, and a provider whose classes are absent at
 * runtime is left out.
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

    /**
     * Keyed by concrete provider class and written only in the static block below, so later calls
     * only read it.
     */
    private static final Map<Class<? extends ConfigProvider>, ConfigProvider> providers = new HashMap<>();

    public abstract ConfigNode loadFile(File in) throws IOException;

    public abstract ConfigNode loadFileWithType(File in, final ConfigNode defaultCfg) throws IOException;

    public abstract ConfigNode loadReader(Reader in);

    public abstract ConfigNode loadStream(InputStream in);

    public abstract ConfigNode loadStreamWithType(InputStream in, final ConfigNode defaultCfg);

    public abstract ConfigNode parseSection(String s);

    public abstract ConfigNode parseReader(Reader in, final ConfigNode defaultCfg);

    public abstract ConfigNode parseString(String s, final ConfigNode defaultCfg);

    public abstract void saveFile(ConfigNode in, File out) throws IOException;

    public abstract void saveWriter(ConfigNode in, Writer out);

    /**
     * Returns null for a class that was never registered, including one whose construction threw
     * NoClassDefFoundError during class loading.
     */
    public static ConfigProvider getProvider(final Class<? extends ConfigProvider> cl) {
        return providers.get(cl);
    }

    static {
        // Each registration has its own try, so one missing dependency does not stop the other
        // provider from registering.
        try {
            providers.put(YamlConfigProvider.class, new YamlConfigProvider());
        } catch (NoClassDefFoundError ignored) {
        }
        try {
            providers.put(GsonConfigSerializer.class, new GsonConfigSerializer());
        } catch (NoClassDefFoundError ignored) {
        }
    }

}
