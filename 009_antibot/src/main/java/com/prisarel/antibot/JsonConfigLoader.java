package com.prisarel.antibot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.prisarel.antibot.lib.guava.common.base.Charsets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class JsonConfigLoader extends ConfigProviderRegistry {

    private final Gson gson = new GsonBuilder()
            .serializeNulls()
            .setPrettyPrinting()
            .registerTypeAdapter(ConfigNode.class, new ConfigTypeAdapter(this))
            .create();

    @Override
    public ConfigNode load(File file) throws IOException {
        return loadWithDefault(file, null);
    }

    @Override
    public ConfigNode loadWithDefault(File file, ConfigNode defaultNode) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            return readStreamWithDefault(fis, defaultNode);
        }
    }

    @Override
    public ConfigNode fromString(String data) {
        return parseWithDefault(data, null);
    }

    @Override
    public ConfigNode parseWithDefault(String data, ConfigNode defaultNode) {
        Map<String, Object> dataMap = gson.fromJson(data, LinkedHashMap.class);
        if (dataMap == null) {
            dataMap = new LinkedHashMap<>();
        }
        return new ConfigNode(dataMap, defaultNode);
    }

    @Override
    public ConfigNode read(Reader reader) {
        return readWithDefault(reader, null);
    }

    @Override
    public ConfigNode readWithDefault(Reader reader, ConfigNode defaultNode) {
        Map<String, Object> dataMap = gson.fromJson(reader, LinkedHashMap.class);
        if (dataMap == null) {
            dataMap = new LinkedHashMap<>();
        }
        return new ConfigNode(dataMap, defaultNode);
    }

    @Override
    public ConfigNode readStream(InputStream stream) {
        return readStreamWithDefault(stream, null);
    }

    @Override
    public ConfigNode readStreamWithDefault(InputStream stream, ConfigNode defaultNode) {
        return readWithDefault(new InputStreamReader(stream, Charsets.UTF_8), defaultNode);
    }

    @Override
    public void write(ConfigNode config, Writer writer) {
        gson.toJson(config.map, writer);
    }

    @Override
    public void save(ConfigNode config, File file) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), Charsets.UTF_8)) {
            write(config, writer);
        }
    }

}
