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

public class PluginHolder extends ConfigFormat {

  @Generated
  PluginHolder() {
  }

  private final Gson gson = new GsonBuilder().serializeNulls().setPrettyPrinting()
      .registerTypeAdapter(ValueHolder.class, new ValueSerializer(this)).create();

  @Override
  public ValueHolder load(InputStream inputStream, ValueHolder defaultValues) {
    return load(new InputStreamReader(inputStream, Charsets.UTF_8), defaultValues);
  }

  @Override
  public ValueHolder load(Reader reader, ValueHolder defaultValues) {
    Map<String, Object> data = gson.fromJson(reader, LinkedHashMap.class);
    if (data == null)
      data = new LinkedHashMap<>();
    return new ValueHolder(data, defaultValues);
  }

  @Override
  public ValueHolder load(String input, ValueHolder defaultValues) {
    Map<String, Object> data = gson.fromJson(input, LinkedHashMap.class);
    if (data == null)
      data = new LinkedHashMap<>();
    return new ValueHolder(data, defaultValues);
  }

  @Override
  public ValueHolder load(Reader reader) {
    return load(reader, null);
  }

  @Override
  public ValueHolder load(File file, ValueHolder defaultValues) throws IOException {
    try (FileInputStream inputStream = new FileInputStream(file)) {
      return load(inputStream, defaultValues);
    }
  }

  @Override
  public void save(ValueHolder holder, Writer writer) {
    gson.toJson(holder.data, writer);
  }

  @Override
  public void save(ValueHolder holder, File file) throws IOException {
    try (Writer writer =
        new OutputStreamWriter(new FileOutputStream(file), Charsets.UTF_8)) {
      save(holder, writer);
    }
  }

  @Override
  public ValueHolder load(InputStream inputStream) {
    return load(inputStream, null);
  }

  @Override
  public ValueHolder parse(String input) {
    return load(input, null);
  }

  @Override
  public ValueHolder load(File file) throws IOException {
    return load(file, null);
  }
}
