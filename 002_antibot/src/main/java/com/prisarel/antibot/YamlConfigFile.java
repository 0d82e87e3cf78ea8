/*
 * Reads YAML from streams, readers, strings or files into a ConfigSection and writes a section's
 * values back as YAML. Every path goes through a per-thread Yaml instance, and the file and string
 * overloads funnel into the stream, reader and writer methods. A null defaultSearchPath is passed
 * to ConfigSection for the one-argument reads.
 */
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

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class YamlConfigFile extends DataSerializer {

    /**
     * One Yaml instance per thread, since SnakeYAML instances are not safe to share across
     * threads.
     */
    private final ThreadLocal<Yaml> yamlHolder = new YamlThreadLocal(this);

    @Override
    public ConfigSection read(InputStream inputStream) {
        return this.read(inputStream, null);
    }

    @Override
    public ConfigSection read(InputStream inputStream, ConfigSection defaultSearchPath) {
        Map<String, Object> map = this.yamlHolder.get().loadAs(inputStream, LinkedHashMap.class);
        // SnakeYAML returns null for an empty document, so an empty map stands in and
        // ConfigSection never receives null.
        if (map == null) {
            map = new LinkedHashMap<>();
        }
        return new ConfigSection(map, defaultSearchPath);
    }

    @Override
    public ConfigSection read(Reader reader) {
        return this.read(reader, null);
    }

    @Override
    public ConfigSection read(Reader reader, ConfigSection defaultSearchPath) {
        // Same null handling as the stream read: empty input yields an empty section.
        Map<String, Object> map = this.yamlHolder.get().loadAs(reader, LinkedHashMap.class);
        if (map == null) {
            map = new LinkedHashMap<>();
        }
        return new ConfigSection(map, defaultSearchPath);
    }

    @Override
    public ConfigSection parse(String s) {
        return this.read(s, null);
    }

    @Override
    public ConfigSection read(String s, ConfigSection defaultSearchPath) {
        Map<String, Object> map = this.yamlHolder.get().loadAs(s, LinkedHashMap.class);
        if (map == null) {
            map = new LinkedHashMap<>();
        }
        return new ConfigSection(map, defaultSearchPath);
    }

    @Override
    public void write(ConfigSection config, Writer writer) {
        // Only the values map is dumped; the defaults that the section was given are not written
        // out.
        this.yamlHolder.get().dump(config.values, writer);
    }

    @Override
    public void write(ConfigSection config, File out) throws IOException {
        // The file is always written as UTF-8, and try-with-resources closes the writer and file
        // stream even if dumping fails.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(out), Charsets.UTF_8)) {
            this.write(config, writer);
        }
    }

    @Override
    public ConfigSection read(File in) throws IOException {
        return this.read(in, null);
    }

    @Override
    public ConfigSection read(File in, ConfigSection defaultSearchPath) throws IOException {
        // The stream is closed once parsing returns or throws; a missing file throws
        // FileNotFoundException, an IOException.
        try (FileInputStream inputStream = new FileInputStream(in)) {
            return this.read(inputStream, defaultSearchPath);
        }
    }
}
