/*
 * Reads and writes Config objects as YAML, using a per-thread snakeyaml Yaml from the yamls
 * ThreadLocal. Each load and parse path ends in loadAs into a LinkedHashMap, turns a null result
 * into an empty map, and wraps the map with an optional defaults Config. Overloads without
 * defaults pass null. Saving dumps Config.value, and the File overload writes it as UTF-8.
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

public class YamlConfig extends ConfigParser {

    /**
     * Each thread gets its own Yaml because a snakeyaml Yaml instance is not meant for concurrent
     * use; YamlThreadLocal2 is given this parser to build it.
     */
    final ThreadLocal<Yaml> yamls = new YamlThreadLocal2(this);

    @Override
    public Config parse(String text, Config defaults) {
        Yaml yaml = yamls.get();
        // LinkedHashMap keeps keys in document order, so a later dump writes them back in the same
        // order.
        Map<Object, Object> yamlMap = yaml.loadAs(text, LinkedHashMap.class);
        // An empty or comment-only document loads as null, so the empty map ensures Config always
        // wraps a map.
        if (yamlMap == null) {
            yamlMap = new LinkedHashMap<>();
        }
        return new Config(yamlMap, defaults);
    }

    @Override
    public void save(Config data, Writer writer) {
        Yaml yaml = yamls.get();
        yaml.dump(data.value, writer);
    }

    @Override
    public Config load(File file, Config defaults) throws IOException {
        // try-with-resources closes the stream even when parsing throws.
        try (FileInputStream fis = new FileInputStream(file)) {
            return load(fis, defaults);
        }
    }

    @Override
    public Config load(Reader reader) {
        return load(reader, null);
    }

    @Override
    public Config load(InputStream inputStream) {
        return load(inputStream, null);
    }

    @Override
    public Config load(File file) throws IOException {
        return load(file, null);
    }

    @Override
    public Config load(Reader reader, Config defaults) {
        Yaml yaml = yamls.get();
        Map<Object, Object> yamlMap = yaml.loadAs(reader, LinkedHashMap.class);
        if (yamlMap == null) {
            yamlMap = new LinkedHashMap<>();
        }
        return new Config(yamlMap, defaults);
    }

    @Override
    public void save(Config data, File file) throws IOException {
        // The charset is fixed as UTF-8 rather than the platform default. FileOutputStream
        // truncates any existing file before writing.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), Charsets.UTF_8)) {
            save(data, writer);
        }
    }

    @Override
    public Config parse(String text) {
        return parse(text, null);
    }

    /**
     * Package-private, so only code in com.prisarel.antibot can create instances.
     */
    YamlConfig() {
    }

    @Override
    public Config load(InputStream inputStream, Config defaults) {
        Yaml yaml = yamls.get();
        Map<Object, Object> yamlMap = yaml.loadAs(inputStream, LinkedHashMap.class);
        if (yamlMap == null) {
            yamlMap = new LinkedHashMap<>();
        }
        return new Config(yamlMap, defaults);
    }
}
