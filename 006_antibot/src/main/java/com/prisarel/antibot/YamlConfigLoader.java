package com.prisarel.antibot;

import com.prisarel.antibot.lib.guava.common.base.Charsets;
import com.prisarel.antibot.lib.snakeyaml.Yaml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Generated;

public class YamlConfigLoader extends Codec {
    private final ThreadLocal<Yaml> yaml = new YamlThreadLocal(this);

    @Override
    public SerializableValue loadReader(Reader reader) {
        return loadWithOptions(reader, null);
    }

    @Override
    public SerializableValue loadFileWithOptions(File file, SerializableValue yamlOptions) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            return loadStreamWithOptions(fis, yamlOptions);
        }
    }

    @Override
    public SerializableValue loadFile(File file) throws IOException {
        return loadFileWithOptions(file, null);
    }

    @Override
    public SerializableValue parseString(String s) {
        return loadStringWithOptions(s, null);
    }

    @Override
    public SerializableValue loadStream(InputStream is) {
        return loadStreamWithOptions(is, null);
    }

    @Override
    public SerializableValue loadStreamWithOptions(InputStream is, SerializableValue yamlOptions) {
        Map map = this.yaml.get().loadAs(is, LinkedHashMap.class);
        if (map == null) {
            map = new LinkedHashMap<>();
        }

        return new SerializableValue(map, yamlOptions);
    }

    @Generated
    YamlConfigLoader() {}

    @Override
    public SerializableValue loadStringWithOptions(String s, SerializableValue yamlOptions) {
        Map map = this.yaml.get().loadAs(s, LinkedHashMap.class);
        if (map == null) {
            map = new LinkedHashMap();
        }

        return new SerializableValue(map, yamlOptions);
    }

    @Override
    public SerializableValue loadWithOptions(Reader reader, SerializableValue yamlOptions) {
        Map map = this.yaml.get().loadAs(reader, LinkedHashMap.class);
        if (map == null) {
            map = new LinkedHashMap();
        }

        return new SerializableValue(map, yamlOptions);
    }

    @Override
    public void dump2(SerializableValue data, Writer writer) {
        this.yaml.get().dump(data.map, writer);
    }

    @Override
    public void saveFile(SerializableValue data, File file) throws IOException {
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), Charsets.UTF_8);

        try {
            this.dump2(data, writer);
        } catch (Throwable failure) {
            try {
                writer.close();
            } catch (Throwable closeFailure) {
                failure.addSuppressed(closeFailure);
            }

            throw failure;
        }

        writer.close();
    }

}
