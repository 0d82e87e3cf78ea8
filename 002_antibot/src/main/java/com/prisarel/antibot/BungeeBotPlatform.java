/*
 * Adapts a BungeeCord ProxyServer to PlayerRegistry and keeps no state of its own, so each call
 * reads the proxy live. Player lookups by object or name go to BungeePlayer.find with the
 * bootstrap context. Plugin queries read the proxy's plugin manager.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;

@RequiredArgsConstructor
public class BungeeBotPlatform implements PlayerRegistry {
  
  private final BungeeAntiBotBootstrap context;
  private final ProxyServer proxy;
  @Getter private final Config console;
  
  @Override
  @SuppressWarnings({"unchecked"})
  public <T> T get2() {
    // Unchecked cast: the caller chooses T, so a type the proxy is not fails with
    // ClassCastException at the call site.
    return (T) proxy;
  }

  @Override
  public Collection<BotPlayer> getAll() {
    return proxy.getPlayers().stream().map(this::get4).collect(Collectors.toList());
  }

  @Override
  public BotPlayer get4(Object player) {
    return BungeePlayer.find(context, proxy, player);
  }

  @Override
  public boolean containsName(String name) {
    // Checks for a loaded plugin with this name, not a player.
    return proxy.getPluginManager().getPlugin(name) != null;
  }

  @Override
  public void clear() {
    // Stops the whole proxy.
    proxy.stop();
  }

  @Override
  public BotPlayer getByName(String name) {
    return BungeePlayer.find(context, proxy, name);
  }

  @Override
  public BotPlayer getByUuid(UUID uniqueId) {
    ProxiedPlayer player = proxy.getPlayer(uniqueId);
    // Null when no online player has this UUID.
    return player != null ? get4(player) : null;
  }

  @Override
  public DiagnosticReport[] getCommands() {
    Collection<Plugin> plugins = proxy.getPluginManager().getPlugins();
    // Sized from the collection looped over below, so next ends at plugins.size(). Each author
    // becomes a one-element list, and a plugin with no file gets a null path.
    DiagnosticReport[] infos = new DiagnosticReport[plugins.size()];
    int next = 0;

    for (Plugin plugin : plugins) {
      PluginDescription description = plugin.getDescription();
      File file = plugin.getFile();

      infos[next++] = new DiagnosticReport(
          description.getName(),
          description.getVersion(),
          ReadOnlyList.of(new String[] { description.getAuthor() }),
          file != null ? file.toPath() : null
      );
    }

    return infos;
  }

  @Override
  public StatusListener getByKey(AbstractBotCheck<?> handler) {
    return new AntiBotCommand2(proxy, handler);
  }
}
