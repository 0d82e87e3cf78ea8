/*
 * Reads and writes YAML configuration. Files, streams, readers and strings are parsed into a
 * LinkedHashMap, which is wrapped in a ConfigNode with optional defaults. A ConfigNode's data map
 * is dumped back out with the same thread-local Yaml instance.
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

public class YamlConfigLoader extends DataFormat {

	/**
	 * ProxyConfig supplies the per-thread Yaml, so each thread parses and dumps with its own
	 * instance.
	 */
	private final ThreadLocal<Yaml> yamlThreadLocal = new ProxyConfig(this);

	YamlConfigLoader() {}

	@Override
	public ConfigNode loadFile(File file) throws IOException {
		// Passing null means the node gets no defaults.
		return loadFile(file, null);
	}

	@Override
	public ConfigNode loadFile(File file, ConfigNode copyDefaults) throws IOException {
		// try-with-resources closes the file stream whether parsing succeeds or throws.
		try (FileInputStream stream = new FileInputStream(file)) {
			return parseStream(stream, copyDefaults);
		}
	}

	@Override
	public void saveFile(ConfigNode root, File file) throws IOException {
		// Always writes UTF-8, whatever the platform's default charset is; closing the writer also
		// closes the file stream.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), Charsets.UTF_8)) {
			write(root, writer);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public ConfigNode parseStream(InputStream stream, ConfigNode copyDefaults) {
		// loadAs returns null for an empty document, so an empty LinkedHashMap takes its place and
		// the ConfigNode is never built on null.
		Map<Object,Object> map = yamlThreadLocal.get().loadAs(stream,LinkedHashMap.class);
		return new ConfigNode(map!=null?map:new LinkedHashMap<>(),copyDefaults);
	}

	@SuppressWarnings("unchecked")
	@Override
	public ConfigNode parseReader(Reader reader, ConfigNode copyDefaults) {
		Map<Object,Object> map = yamlThreadLocal.get().loadAs(reader,LinkedHashMap.class);
		return new ConfigNode(map!=null?map:new LinkedHashMap<>(),copyDefaults);
	}

	@Override
	public ConfigNode parseStream(InputStream stream) {
		return parseStream(stream,null);
	}

	@Override
	public ConfigNode parseReader(Reader reader) {
		return parseReader(reader,null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public ConfigNode fromString(String in, ConfigNode copyDefaults) {
		Map<Object,Object> map = yamlThreadLocal.get().loadAs(in,LinkedHashMap.class);
		// Same null handling as parseStream; LinkedHashMap keeps keys in the order they appear in
		// the document.
		return new ConfigNode(map!=null?map:new LinkedHashMap(),copyDefaults);
	}

	@Override
	public ConfigNode fromString(String in) {
		return fromString(in,null);
	}

	@Override
	public void write(ConfigNode root, Writer writer) {
		// Only root.data is dumped, so the defaults passed in as copyDefaults are not written
		// unless they are in that map.
		yamlThreadLocal.get().dump(root.data, writer);
	}
}
