/*
 * Reads and writes Config documents as JSON with Gson. Every load overload ends in load(Reader,
 * defaults), and parse handles strings; both turn the top-level JSON object into an
 * insertion-ordered map wrapped with optional defaults. save writes a document's value back as
 * pretty-printed JSON.
 */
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

/**
 * The constructor has package access, so only code in this package can create instances.
 */
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class BinarySerializer extends ConfigParser {

    /**
     * serializeNulls keeps null-valued keys in the output, and PayloadSerializer handles any
     * Config values met while serializing.
     */
    private final Gson gson = new GsonBuilder()
            .serializeNulls()
            .setPrettyPrinting()
            .registerTypeAdapter(Config.class, new PayloadSerializer())
            .create();

    @SuppressWarnings("unchecked")
    @Override
    public Config load(Reader reader, Config defaults) {
        Map<String, Object> doc = gson.fromJson(reader, LinkedHashMap.class);
        // Gson returns null for empty input, so an empty file or string produces an empty document
        // instead of a null map.
        if (doc == null) doc = new LinkedHashMap<>();
        return new Config(doc, defaults);
    }

    @Override
    public Config load(InputStream stream, Config defaults) {
        // Decodes the stream as UTF-8 whatever the platform's default charset is.
        return load(new InputStreamReader(stream, Charsets.UTF_8), defaults);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Config parse(String load, Config defaults) {
        Map<String, Object> doc = gson.fromJson(load, LinkedHashMap.class);
        if (doc == null) doc = new LinkedHashMap<>();
        return new Config(doc, defaults);
    }

    @Override
    public Config load(File file, Config defaults) throws IOException {
        // try-with-resources closes the file stream after parsing, including when Gson throws.
        try (FileInputStream stream = new FileInputStream(file)) {
            return load(stream, defaults);
        }
    }

    @Override
    public Config load(Reader reader) {
        // The overloads without defaults pass null for the defaults.
        return load(reader, null);
    }

    @Override
    public Config load(InputStream stream) {
        return load(stream, null);
    }

    @Override
    public Config load(File file) throws IOException {
        return load(file, null);
    }

    @Override
    public Config parse(String load) {
        return parse(load, null);
    }

    @Override
    public void save(Config document, Writer writer) {
        // Writes document.value, so the output contains exactly the map that the Config holds in
        // that field.
        gson.toJson(document.value, writer);
    }

    @Override
    public void save(Config document, File file) throws IOException {
        // Closing the writer flushes the JSON and closes the file, even if writing fails.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), Charsets.UTF_8)) {
            save(document, writer);
        }
    }
}
