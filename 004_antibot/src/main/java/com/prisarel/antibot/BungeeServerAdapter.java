/*
 * Adapts a BungeeCord ProxyServer to the PlayerLookup interface. Player queries by name, UUID or
 * key are wrapped through ProxyPlayerAdapter, checks are wrapped in BungeeCommand, and loaded
 * plugins are described as ConfigSnapshot entries. The proxy and log sink come from the Lombok
 * all-args constructor, and the static ints are constants read by contains and toArray.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;

@lombok.AllArgsConstructor
public class BungeeServerAdapter implements PlayerLookup {
   private final ProxyServer proxy;
   @lombok.Getter
   private final LogSink context;

   @Override
   public PlayerSession getByName(String name) {
      return ProxyPlayerAdapter.of(this.proxy, name);
   }

   @Override
   public PlayerSession getByUuid(UUID uuid) {
      ProxiedPlayer player = this.proxy.getPlayer(uuid);
      // Returns null when no connected player has this UUID; otherwise the player is wrapped the
      // same way as in getByKey.
      return player != null ? this.getByKey(player) : null;
   }

   @Override
   public void reload() {
      this.proxy.stop();
   }

   @Override
   public PlayerSession getByKey(Object key) {
      return ProxyPlayerAdapter.of(this.proxy, key);
   }

   @Override
   public boolean contains(String pluginName) {
      // flagsEnabled has its low bit set and pluginCount does not, so this is true exactly when
      // the plugin manager finds the named plugin.
      return this.proxy.getPluginManager().getPlugin(pluginName) != null ? (flagsEnabled & 1) != 0 : (pluginCount & 1) != 0;
   }

   @Override
   public Collection<PlayerSession> getAllEntries() {
      // Wraps the players connected at call time into a new list.
      return this.proxy.getPlayers().stream().map(this::getByKey).collect(Collectors.toList());
   }

   @Override
   public Lifecycle findByCriteria(AbstractAntiBotCheck<?> check) {
      return new BungeeCommand(this.proxy, check);
   }

   @Override
   public ConfigSnapshot[] toArray() {
      Collection<Plugin> plugins = this.proxy.getPluginManager().getPlugins();
      ConfigSnapshot[] snapshots = new ConfigSnapshot[plugins.size()];
      int index = nextIndex;

      for (Plugin plugin : plugins) {
         PluginDescription description = plugin.getDescription();
         File file = plugin.getFile();
         // Slots start at nextIndex, which is 0, and each plugin takes the next one, so the array
         // is filled in the plugin manager's iteration order.
         int slot = index++;
         String name = description.getName();
         String version = description.getVersion();
         String[] authors = new String[authorSlots];
         authors[authorIndex] = description.getAuthor();
         // A plugin without a file gets a null path.
         snapshots[slot] = new ConfigSnapshot(name, version, ListWrapper.wrapArray(authors), file != null ? file.toPath() : null);
      }

      return snapshots;
   }

   @Override
   public <T> T getServer() {
      // The cast is unchecked, so asking for a type the proxy isn't fails with ClassCastException
      // at the caller.
      return (T) this.proxy;
   }

   private static int pluginCount = Integer.reverse(0);
   private static int flagsEnabled = Integer.reverse(Integer.MIN_VALUE);
   private static int nextIndex = Integer.reverse(0);
   private static int authorSlots = (8388608 >>> 151 | 8388608 << ~151 + 1);
   private static int authorIndex = Integer.reverse(0);
}
