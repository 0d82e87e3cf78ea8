package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public abstract class DataSerializer {

    /**
     * Filled only in the static initializer and only read afterwards.
     */
    private static final Map<Class<? extends DataSerializer>, DataSerializer> serializers = new HashMap<>();

    static {
        // Each serializer is registered separately, so a missing library drops only its own entry.
        // forClass then returns null for that class.
        try {
            serializers.put(YamlConfigFile.class, new YamlConfigFile());
        } catch (NoClassDefFoundError ignored) {}
        try {
            serializers.put(SectionSerializerSource.class, new SectionSerializerSource());
        } catch (NoClassDefFoundError ignored) {}
    }

    public abstract ConfigSection read(InputStream inputStream, ConfigSection defaultSection);

    public abstract ConfigSection read(File f, ConfigSection defaultSection) throws IOException;

    public abstract ConfigSection read(InputStream inputStream);

    public abstract ConfigSection read(File f) throws IOException;

    public abstract ConfigSection read(String content, ConfigSection defaultSection);

    public abstract ConfigSection read(Reader reader, ConfigSection defaultSection);

    public abstract ConfigSection read(Reader reader);

    public abstract ConfigSection parse(String content);

    public abstract void write(ConfigSection config, File file) throws IOException;

    public abstract void write(ConfigSection config, Writer writer);

    public static DataSerializer forClass(Class<? extends DataSerializer> clazz) {
        return serializers.get(clazz);
    }

}
