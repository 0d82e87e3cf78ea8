/*
 * Converts between JSON text and SerializableValue maps with a single Gson instance. Every parse
 * overload ends in parseJson or parseReader: a file is opened as a stream, a stream is wrapped in
 * a UTF-8 reader, and Gson decodes into a LinkedHashMap so that key order survives. The overloads
 * without options pass null. Writing goes the other way, from writeFile through a UTF-8 writer
 * into writeJson.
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
 * Gson implementation of {@link Codec} that reads and writes {@link SerializableValue} maps as pretty-printed JSON.
 */
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class GsonConfigManager extends Codec {

    /**
     * serializeNulls keeps keys whose value is null in the output, and the registered adapter
     * handles any SerializableValue nested inside a map.
     */
    private final Gson gson = new GsonBuilder().serializeNulls().setPrettyPrinting()
            .registerTypeAdapter(SerializableValue.class, new ValueSerializer(this)).create();

    @Override
    public SerializableValue parseJson(String string, SerializableValue options) {
        // Gson returns null for empty input, so "" gives an empty map rather than null; numbers
        // decoded into this raw map come back as Double, e.g. 1 becomes 1.0.
        Map<String, Object> map = gson.fromJson(string, LinkedHashMap.class);
        if (map == null) {
            map = new LinkedHashMap<>();
        }
        return new SerializableValue(map, options);
    }

    @Override
    public SerializableValue parseReader(Reader reader, SerializableValue options) {
        // A reader with no content also yields null from Gson and is turned into an empty map.
        Map<String, Object> map = gson.fromJson(reader, LinkedHashMap.class);
        if (map == null) {
            map = new LinkedHashMap<>();
        }
        return new SerializableValue(map, options);
    }

    @Override
    public SerializableValue parseStream(InputStream stream, SerializableValue options) {
        // The reader is not closed here; closing stays with the caller, as parseFile does through
        // its try block.
        return parseReader(new InputStreamReader(stream, Charsets.UTF_8), options);
    }

    @Override
    public SerializableValue parseJson(String string) {
        return parseJson(string, null);
    }

    @Override
    public SerializableValue parseFile(File file, SerializableValue options) throws IOException {
        try (FileInputStream stream = new FileInputStream(file)) {
            return parseStream(stream, options);
        }
    }

    @Override
    public void writeJson(SerializableValue options, Writer writer) {
        // Serializes the wrapped value field, not the SerializableValue object itself.
        gson.toJson(options.value, writer);
    }

    @Override
    public SerializableValue parseFile(File file) throws IOException {
        return parseFile(file, null);
    }

    @Override
    public SerializableValue parseStream(InputStream stream) {
        return parseStream(stream, null);
    }

    @Override
    public SerializableValue parseReader(Reader reader) {
        return parseReader(reader, null);
    }

    @Override
    public void writeFile(SerializableValue options, File file) throws IOException {
        // FileOutputStream truncates an existing file, and closing the writer in the try block
        // flushes the buffered JSON to disk.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), Charsets.UTF_8)) {
            writeJson(options, writer);
        }
    }
}
