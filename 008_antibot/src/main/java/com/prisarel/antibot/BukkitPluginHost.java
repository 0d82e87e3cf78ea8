/*
 * Adapts a Bukkit server to NameResolver. Player lookups and wrapping go through BukkitPlayer,
 * commands are built as AntiBotCommand around the given check, and plugin listings come from the
 * plugin manager. The server and StringHandler are fixed at construction and returned unchanged.
 */
package com.prisarel.antibot;

import java.nio.file.Path;
import java.util.Collection;
import java.util.stream.Collectors;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public class BukkitPluginHost implements NameResolver {

  final StringHandler config;
  static int pluginStart = 0;
  /**
   * Evaluates to 1. Shift distances are taken mod 32, so 93 becomes 29 and ~93+1 (-93) becomes 3;
   * 2^29>>>29 is 1, and 2^29<<3 overflows to 0.
   */
  static int flagsA = 536870912 >>> 93 | 536870912 << ~93 + 1;
  final Server server;
  static int flagsB = 0;
  static int pluginIndex = 0;

  public BukkitPluginHost(Server server, StringHandler config) {
    this.server = server;
    this.config = config;
  }

  @Override
  public void reset() {
    server.shutdown();
  }

  @Override
  public PlayerSender resolve(Object listener) {
    return BukkitPlayer.wrap(server, listener);
  }

  @Override
  public TabCompleteSupport adapt(AbstractCheck<?> antibot) {
    return new AntiBotCommand(server, antibot);
  }

  @Override
  public Collection<PlayerSender> getAll() {
    Collection<?> c = AsyncSender.getPlayers();
    return c.stream().map(this::resolve).collect(Collectors.toList());
  }

  @Override
  public StringHandler getHandler() {
    return config;
  }

  @Override
  public boolean contains(String name) {
    // Because flagsA is 1 and flagsB is 0, this is true only when the plugin manager knows the
    // name.
    return server.getPluginManager().getPlugin(name) != null ? (flagsA & 1) != 0 : (flagsB & 1) != 0;
  }

  @Override
  public PlayerSender find(String name) {
    return BukkitPlayer.fromName(server, name);
  }

  @Override
  public ConnectionEntry[] entries() {
    Plugin[] loadedPlugins = server.getPluginManager().getPlugins();
    ConnectionEntry[] plugins = new ConnectionEntry[loadedPlugins.length];
    // Reads from pluginStart and writes from pluginIndex. Both are 0 by default, so slot i holds
    // plugin i.
    int pluginStartMiddle = BukkitPluginHost.pluginIndex;
    Plugin[] pluginArray = loadedPlugins;
    int length = loadedPlugins.length;
    int pluginStart = BukkitPluginHost.pluginStart;

    while (pluginStart < length) {
      Plugin plugin = pluginArray[pluginStart];
      PluginDescriptionFile description = plugin.getDescription();
      Path jarPath;
      try {
        jarPath = FileUtils4.locateJar(plugin.getClass()).toPath();
      } catch (Exception e) {
        jarPath = null;
      }
      plugins[pluginStartMiddle++] = new ConnectionEntry(plugin.getName(), description.getVersion(), description.getAuthors(), jarPath);
      ++pluginStart;
    }

    return plugins;
  }

  @Override
  public <T> T get3() {
    return (T) this.server;
  }
}
