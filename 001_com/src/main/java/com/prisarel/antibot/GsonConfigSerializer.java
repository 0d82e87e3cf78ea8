/*
 * Reads and writes ConfigSection trees as JSON through Gson. Every load path ends in parseReader
 * or parseString. Each parses the input into a LinkedHashMap and wraps it together with the
 * optional type section. Files and streams are read and written as UTF-8. Saving writes the
 * section's backing map as pretty-printed JSON, and nested ConfigSection values go through
 * ObjectJsonSerializer, which holds this instance.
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

public class GsonConfigSerializer extends ConfigProviderBase {

    /**
     * serializeNulls keeps keys whose value is null in the output instead of dropping them, so a
     * save followed by a load returns the same key set.
     */
    private final Gson gson = (new GsonBuilder())
            .serializeNulls()
            .setPrettyPrinting()
            .registerTypeAdapter(ConfigSection.class, new ObjectJsonSerializer(this))
            .create();

    @Override
    public ConfigSection parseSection(String string) {
        return this.parseString(string, null);
    }

    @Override
    public void saveWriter(ConfigSection config, Writer writer) {
        // Only the backing map is written, so the type section passed in when loading does not
        // appear in the JSON.
        this.gson.toJson(config.map, writer);
    }

    @Override
    public ConfigSection loadStream(InputStream inputStream) {
        return this.loadStreamWithType(inputStream, null);
    }

    @Override
    public ConfigSection loadFile(File file) throws IOException {
        return this.loadFileWithType(file, null);
    }

    @Override
    public ConfigSection loadFileWithType(File file, ConfigSection type) throws IOException {
        // try-with-resources closes the file stream after parsing, including when Gson throws on
        // malformed JSON.
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            return this.loadStreamWithType(fileInputStream, type);
        }
    }

    @Override
    public ConfigSection loadStreamWithType(InputStream inputStream, ConfigSection type) {
        return this.parseReader(new InputStreamReader(inputStream, Charsets.UTF_8), type);
    }

    @Override
    public ConfigSection loadReader(Reader reader) {
        return this.parseReader(reader, null);
    }

    @Override
    public ConfigSection parseReader(Reader reader, ConfigSection type) {
        // LinkedHashMap keeps the keys in the order they appear in the document. When Gson yields
        // null, as it does for empty input, the section is given a fresh empty map instead of
        // null.
        Map<Object, Object> node = this.gson.fromJson(reader, LinkedHashMap.class);
        if (node == null) {
            node = new LinkedHashMap<>();
        }

        return new ConfigSection(node, type);
    }

    @Override
    public ConfigSection parseString(String string, ConfigSection type) {
        Map<Object, Object> node = this.gson.fromJson(string, LinkedHashMap.class);
        if (node == null) {
            node = new LinkedHashMap<>();
        }

        return new ConfigSection(node, type);
    }

    @Override
    public void saveFile(ConfigSection config, File file) throws IOException {
        // Closing the writer here flushes the pretty-printed JSON to the file. Output is encoded
        // as UTF-8, the same charset loadStreamWithType reads with.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), Charsets.UTF_8)) {
            this.saveWriter(config, writer);
        }
    }

    GsonConfigSerializer() {
    }
}
