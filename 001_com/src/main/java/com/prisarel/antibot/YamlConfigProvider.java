/*
 * Reads YAML from strings, streams, files and readers into ConfigSection objects, and writes a
 * section's map back out as YAML. Each load path uses the calling thread's Yaml instance and asks
 * it for a LinkedHashMap, so key order follows the document. A null result from an empty document
 * becomes an empty map before it is wrapped with the given options. The file variants open the
 * file, hand it to the stream or writer variant and close it afterwards.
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

public class YamlConfigProvider extends ConfigProviderBase {

    /**
     * Keeps a separate Yaml per thread, because a SnakeYAML Yaml object is not meant to be shared
     * between concurrent calls.
     */
    private final ThreadLocal<Yaml> yamlThreadLocal = new YamlThreadLocal(this);

    YamlConfigProvider() {
    }

    @Override
    public ConfigSection parseString(String input, ConfigSection options) {
        Map<String, Object> loaded = yamlThreadLocal.get().loadAs(input, LinkedHashMap.class);
        // Empty input such as "" loads as null, and substituting an empty map yields a section
        // with no keys instead of one built on a null map.
        if (loaded == null) {
            loaded = new LinkedHashMap<>();
        }
        return new ConfigSection(loaded, options);
    }

    /**
     * Passes null for the options section; loadStream, loadFile and loadReader do the same for
     * their inputs.
     */
    @Override
    public ConfigSection parseSection(String input) {
        return this.parseString(input, (ConfigSection)null);
    }

    @Override
    public ConfigSection loadStreamWithType(InputStream input, ConfigSection options) {
        Map<String, Object> loaded = yamlThreadLocal.get().loadAs(input, LinkedHashMap.class);
        if (loaded == null) {
            loaded = new LinkedHashMap<>();
        }
        return new ConfigSection(loaded, options);
    }

    @Override
    public ConfigSection loadStream(InputStream input) {
        return this.loadStreamWithType(input, null);
    }

    @Override
    public ConfigSection loadFileWithType(File input, ConfigSection options) throws IOException {
        // The stream is opened before the try, so if the file cannot be opened there is nothing to
        // close and the FileNotFoundException propagates directly.
        FileInputStream stream = new FileInputStream(input);
        Throwable throwable = null;

        try {
            return this.loadStreamWithType(stream, options);
        } catch (Throwable throwable1) {
            throwable = throwable1;
            throw throwable1;
        } finally {
            if (stream != null) {
                // On failure, any error from close is attached as suppressed to the original
                // exception, so the first cause is the one thrown. On success, an error from close
                // propagates by itself.
                if (throwable != null) {
                    try {
                        stream.close();
                    } catch (Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                    }
                } else {
                    stream.close();
                }
            }
        }
    }

    @Override
    public ConfigSection loadFile(File input) throws IOException {
        return this.loadFileWithType(input, null);
    }

    @Override
    public ConfigSection loadReader(Reader input) {
        return this.parseReader(input, (ConfigSection)null);
    }

    @Override
    public ConfigSection parseReader(Reader input, ConfigSection options) {
        Map<String, Object> loaded = yamlThreadLocal.get().loadAs(input, LinkedHashMap.class);
        if (loaded == null) {
            loaded = new LinkedHashMap<>();
        }
        return new ConfigSection(loaded, options);
    }

    @Override
    public void saveFile(ConfigSection options, File output) throws IOException {
        // The writer encodes UTF-8 regardless of the platform default. FileOutputStream truncates
        // an existing file, so a dump that fails can leave it partly written.
        Writer writer = new OutputStreamWriter(new FileOutputStream(output), Charsets.UTF_8);
        Throwable throwable = null;

        try {
            this.saveWriter(options, writer);
        } catch (Throwable throwable1) {
            throwable = throwable1;
            throw throwable1;
        } finally {
            if (writer != null) {
                if (throwable != null) {
                    try {
                        writer.close();
                    } catch (Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                    }
                } else {
                    writer.close();
                }
            }
        }
    }

    @Override
    public void saveWriter(ConfigSection options, Writer output) {
        // Dumps the section's map field to the writer without closing it, so closing is left to
        // the caller, as saveFile does.
        yamlThreadLocal.get().dump(options.map, output);
    }
}
