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

import lombok.Generated;

public class JsonConfigStore extends AdapterFactory {

    private final Gson gson = new GsonBuilder()
            .serializeNulls()
            .setPrettyPrinting()
            .registerTypeAdapter(ConfigDocument.class, new ValueJsonSerializer(this))
            .create();

    @Override
    public ConfigDocument read(Reader reader) {
        return read(reader, null);
    }

    @Generated
    JsonConfigStore() {}

    @Override
    public ConfigDocument read(File file, ConfigDocument defDoc) throws IOException {
        try (FileInputStream stream = new FileInputStream(file)) {
            return read(stream, defDoc);
        }
    }

    @Override
    public ConfigDocument read(Reader reader, ConfigDocument defDoc) {
        Map n = (Map) gson.fromJson(reader, LinkedHashMap.class);
        if (n == null) n = new LinkedHashMap<>();
        return new ConfigDocument(n, defDoc);
    }

    @Override
    public void write(ConfigDocument doc, Writer writer) {
        gson.toJson(doc.values, writer);
    }

    @Override
    public ConfigDocument read(File file) throws IOException {
        return read(file, null);
    }

    @Override
    public ConfigDocument read(InputStream stream) {
        return read(stream, null);
    }

    @Override
    public void write(ConfigDocument doc, File file) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), Charsets.UTF_8)) {
            write(doc, writer);
        }
    }

    @Override
    public ConfigDocument parse(String s, ConfigDocument defDoc) {
        Map n = (Map) gson.fromJson(s, LinkedHashMap.class);
        if (n == null) n = new LinkedHashMap<>();
        return new ConfigDocument(n, defDoc);
    }

    @Override
    public ConfigDocument read(InputStream stream, ConfigDocument defDoc) {
        return read(new InputStreamReader(stream, Charsets.UTF_8), defDoc);
    }

    @Override
    public ConfigDocument parse(String s) {
        return parse(s, null);
    }
}
