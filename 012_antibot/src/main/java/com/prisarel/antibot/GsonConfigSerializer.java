/*
 * Reads and writes configuration documents as pretty-printed JSON with nulls kept. Every read path
 * decodes into an insertion-ordered map and wraps it with optional defaults, and writing
 * serializes the document's value map. File and stream readers funnel down to readReader, using
 * UTF-8 on both sides.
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

@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class GsonConfigSerializer extends ConfigFormat {

    /**
     * ConfigDocument values met while writing a map are handled by the registered adapter, which
     * is handed this serializer.
     */
    private final Gson gson = new GsonBuilder()
            .serializeNulls()
            .setPrettyPrinting()
            .registerTypeAdapter(ConfigDocument.class, new JsonSerializerAdapter(this))
            .create();

    @Override
    public ConfigDocument parseString(String str) {
        return fromString(str, null);
    }

    @Override
    public ConfigDocument fromString(String str, ConfigDocument defaults) {
        // Gson returns null for empty input, which becomes an empty map so a blank config still
        // yields a document; LinkedHashMap keeps the keys in file order.
        Map ctx = gson.fromJson(str, LinkedHashMap.class);
        if (ctx == null) {
            ctx = new LinkedHashMap<>();
        }
        return new ConfigDocument(ctx, defaults);
    }

    @Override
    public ConfigDocument readStreamDefault(InputStream inputStream) {
        return readStream(inputStream, null);
    }

    @Override
    public ConfigDocument readStream(InputStream inputStream, ConfigDocument defaults) {
        return readReader(new InputStreamReader(inputStream, Charsets.UTF_8), defaults);
    }

    @Override
    public void writeWriter(ConfigDocument document, Writer writer) {
        gson.toJson(document.values, writer);
    }

    @Override
    public ConfigDocument readReaderDefault(Reader reader) {
        return readReader(reader, null);
    }

    @Override
    public ConfigDocument readReader(Reader reader, ConfigDocument defaults) {
        // The same null-to-empty rule as fromString applies here when reading from a reader.
        Map ctx = gson.fromJson(reader, LinkedHashMap.class);
        if (ctx == null) {
            ctx = new LinkedHashMap<>();
        }
        return new ConfigDocument(ctx, defaults);
    }

    @Override
    public ConfigDocument readFileDefault(File file) throws IOException {
        return readFile(file, null);
    }

    @Override
    public ConfigDocument readFile(File file, ConfigDocument defaults) throws IOException {
        // The stream is closed when reading ends, even if parsing fails.
        try (InputStream inputStream = new FileInputStream(file)) {
            return readStream(inputStream, defaults);
        }
    }

    @Override
    public void writeFile(ConfigDocument document, File file) throws IOException {
        // FileOutputStream truncates an existing file, so the old content is replaced; closing the
        // writer flushes the buffered JSON.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), Charsets.UTF_8)) {
            writeWriter(document, writer);
        }
    }
}
