/*
 * Reads and writes YAML configuration through the BungeeCord config API. Contexts are plain
 * Objects that every accessor casts to `Configuration` through `asConfiguration`, so passing any
 * other object throws `ClassCastException`. `loadConfig` and `saveConfig` go through the YAML
 * `ConfigurationProvider`, and the data folder comes from the plugin's platform file.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Represents the local data accessor for parsing YAML files.
 */
class YamlConfigAccessor implements ConfigAccessor {

  final ProxyBridge plugin;

  YamlConfigAccessor(ProxyBridge plugin) {
    this.plugin = plugin;
  }

  @Override
  public Object getValue(Object context, String name) {
    return this.asConfiguration(context).get(name);
  }

  @Override
  public Object loadConfig(File location) {
    return ConfigurationProvider.getProvider(YamlConfiguration.class).load(location);
  }

  @Override
  public List<?> getListOrDefault(Object context, String name, List<?> aDefault) {
    return this.asConfiguration(context).getList(name, aDefault);
  }

  @Override
  public Configuration asConfiguration(Object context) {
    return (Configuration) context;
  }

  @Override
  public File getDataFolder() {
    return plugin.platform.getFile();
  }

  @Override
  public void setValue(Object context, String name, Object value) {
    this.asConfiguration(context).set(name, value);
  }

  @Override
  public void saveConfig(Object context, File location) {
    ConfigurationProvider.getProvider(YamlConfiguration.class).save(asConfiguration(context), location);
  }

  @Override
  public boolean contains(Object context, String name) {
    // A key whose value is null counts as absent, because a stored null cannot be told apart from
    // the null default.
    return this.asConfiguration(context).get(name, null) != null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<String> getStringList(Object context, String name, List<String> aDefault) {
    try {
      Object list = this.asConfiguration(context).get(name, aDefault);
      // A value that is not a List yields the default. List elements are not checked, so a list
      // holding non-strings is returned as is.
      if (list instanceof List) {
        return (List<String>) list;
      }
      return aDefault;
    } catch (ClassCastException e) {
      return aDefault;
    }
  }

  @Override
  public Set<String> getKeys2(Object context, String path) {
    // An empty path lists the root keys; any other path lists the keys of that section. Empty keys
    // are dropped, and the result is copied into a `HashSet`, so key order is not kept.
    Collection<String> keys = path.isEmpty() ? this.asConfiguration(context).getKeys()
        : this.asConfiguration(context).getSection(path).getKeys();
    keys.removeIf(String::isEmpty);
    return new HashSet<>(keys);
  }
}
