/*
 * Declares loading a Config from a stream, string, reader or file, with or without a defaults
 * Config, looking one up by name, and dumping one to a Writer; a static map holds one shared
 * instance per implementation class.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractConfigIO {
    private static final Map<Class<? extends AbstractConfigIO>, AbstractConfigIO> serializers;

    // Registers each implementation whose classes are available at runtime.
    static {
        serializers = new HashMap<>();
        // An Error escaping a static initializer would leave this class unusable, so a failed
        // construction only drops that map entry.
        try {
            serializers.put(YamlConfig.class, new YamlConfig());
        } catch (NoClassDefFoundError ignored) {}

        try {
            serializers.put(BinarySerializer.class, new BinarySerializer());
        } catch (NoClassDefFoundError ignored) {}
    }

    public abstract Config load(InputStream input);

    public abstract Config load(InputStream input, Config defaults);

    public abstract Config load(String yaml, Config defaults);

    public abstract Config load(Reader reader, Config defaults);

    public abstract Config load(File file);

    public abstract Config load(File file, Config defaults);

    public abstract void dump(Config config, Writer writer);

    public abstract Config fromName(String name);
}
