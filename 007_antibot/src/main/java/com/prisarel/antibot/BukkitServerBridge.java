/*
 * Adapts a Bukkit Server to the PlayerManager interface, with each method delegating to the server
 * or its plugin manager. Every player lookup ends in BukkitPlayer.wrap, using the settings and
 * server held since construction. Plugin queries read the plugin manager on each call, so results
 * follow plugins loaded or disabled later.
 */
package com.prisarel.antibot;

import java.nio.file.Path;
import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

@RequiredArgsConstructor
public class BukkitServerBridge implements PlayerManager {

  private final BukkitBootstrap settings;
  private final Server server;
  @Getter private final BotCheckHandler registry;

  @Override
  public boolean hasPlayer(String name) {
    // True when the plugin manager has a plugin registered under this name; no online player is
    // consulted.
    return server.getPluginManager().getPlugin(name) != null;
  }

  @Override
  @Nullable
  public StringVault findDataByName(String name) {
    Plugin plugin = server.getPluginManager().getPlugin(name);
    if (plugin == null) {
      return null;
    }
    PluginDescriptionFile description = plugin.getDescription();
    // A plugin without a description gets a null version instead of failing.
    return new StringVault(
        plugin.getName(), description != null ? description.getVersion() : null, plugin);
  }

  @Override
  public CommandLifecycle createContext(CommandHandler<?> command) {
    return new AntiBotCommand(server, command);
  }

  @Override
  public <T> T unwrap() {
    // The cast is unchecked, so a caller expecting anything other than Server or a supertype gets
    // a ClassCastException at its own call site.
    return (T) server;
  }

  @Override
  public AntiBotPlayer getPlayerByName(String name) {
    return BukkitPlayer.wrap(settings, server, name);
  }

  @Override
  public AntiBotPlayer getPlayer(Object obj) {
    return BukkitPlayer.wrap(settings, server, obj);
  }

  @Override
  public void reload() {
    // Delegates to server shutdown, which stops the server itself.
    server.shutdown();
  }

  @Override
  public FileEntry[] getAllRecords() {
    Plugin[] plugins = server.getPluginManager().getPlugins();
    FileEntry[] records = new FileEntry[plugins.length];
    // The array is sized to the plugin count, so the counter fills each slot exactly once.
    int index = 0;
    for (Plugin plugin : plugins) {
      PluginDescriptionFile description = plugin.getDescription();
      Path path;
      try {
        // A failed jar lookup is swallowed so that plugin still gets a record, with a null path.
        path = FileIo.getJarLocation(plugin.getClass()).toPath();
      } catch (Exception e) {
        path = null;
      }
      records[index++] = new FileEntry(
          plugin.getName(),
          description.getVersion(),
          description.getAuthors(),
          path);
    }
    return records;
  }

  @Override
  public Collection<AntiBotPlayer> getPlayers() {
    return AntiBotUtil.onlinePlayers().stream()
        .map(this::getPlayer)
        .collect(Collectors.toList());
  }

  @Override
  public AntiBotPlayer getPlayerByUuid(UUID uuid) {
    Player player = server.getPlayer(uuid);
    // An offline or unknown UUID returns null instead of a wrapper.
    return player != null ? getPlayer(player) : null;
  }
}
