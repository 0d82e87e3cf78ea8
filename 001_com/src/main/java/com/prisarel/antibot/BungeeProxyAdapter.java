/*
 * Adapts a BungeeCord ProxyServer to PlatformAdapter. Player lookups go through
 * ProxyPlayerFactory, and the plugin manager answers presence checks and plugin listings. Checks
 * are wrapped in BungeeCommand objects, and the AntiBotConfig given at construction is handed back
 * from getStore.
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

public class BungeeProxyAdapter implements PlatformAdapter {
   /**
    * Integer.reverse of MIN_VALUE moves the lone top bit to bit 0, so this field and
    * pluginFoundFlag are 1. Each field built only from shifted zeros is 0.
    */
   private static int authorArrayLength = Integer.reverse(Integer.MIN_VALUE);
   private static int pluginAbsentFlag = 0 >>> 139 | 0 << -139;
   private static int nextPluginIndex = (0 >>> 81 | 0 << -81) & ~0;
   private final ProxyServer proxy;
   private static int pluginFoundFlag = Integer.reverse(Integer.MIN_VALUE);
   private static int zeroIndex = 0 >>> 207 | 0 << ~207 + 1;
   private final AntiBotConfig context;

   @Override
   public Collection<PlayerHandle> getAllPlayers() {
      // Every online player is wrapped through findByObject, so these handles are built the same
      // way as single lookups by UUID.
      return (Collection)this.proxy.getPlayers().stream().map(this::findByObject).collect(Collectors.toList());
   }

   @Override
   public boolean contains(String pluginName) {
      // True exactly when the plugin manager returns a plugin for the name, because the found flag
      // is 1 and the absent flag is 0.
      return this.proxy.getPluginManager().getPlugin(pluginName) != null ? (pluginFoundFlag & 1) != 0 : (pluginAbsentFlag & 1) != 0;
   }

   @Override
   public AntiBotConfig getStore() {
      return this.context;
   }

   public BungeeProxyAdapter(ProxyServer proxy, AntiBotConfig context) {
      this.proxy = proxy;
      this.context = context;
   }

   @Override
   public PlayerHandle findByName(String name) {
      return ProxyPlayerFactory.ofName(this.proxy, name);
   }

   @Override
   public <T> T getPlatform() {
      // Unchecked cast chosen by the caller's T. Any type that ProxyServer cannot be assigned to
      // fails with ClassCastException where the result is used.
      return (T) this.proxy;
   }

   @Override
   public PluginInfo[] toArray() {
      Collection<Plugin> plugins = this.proxy.getPluginManager().getPlugins();
      PluginInfo[] arr = new PluginInfo[plugins.size()];
      // Starts at 0 and rises once per plugin, so the array is filled in the plugin collection's
      // iteration order with no gaps.
      int i = nextPluginIndex;

      for(Plugin plugin : plugins) {
         PluginDescription desc = plugin.getDescription();
         File file = plugin.getFile();
         // A Bungee description carries one author string, so it goes into a one-element array at
         // index 0.
         String[] authors = new String[authorArrayLength];
         authors[zeroIndex] = desc.getAuthor();
         // A plugin with no file gets a null path instead of failing.
         arr[i++] = new PluginInfo(desc.getName(), desc.getVersion(), ListWrapper.ofArray(authors), file != null ? file.toPath() : null);
      }

      return arr;
   }

   @Override
   public PlayerHandle findByUuid(UUID uuid) {
      ProxiedPlayer player = this.proxy.getPlayer(uuid);
      return player != null ? this.findByObject(player) : null;
   }

   @Override
   public CommandLifecycle findByKey(AbstractCheck<?> check) {
      return new BungeeCommand(this.proxy, check);
   }

   @Override
   public void reload() {
      this.proxy.stop();
   }

   @Override
   public PlayerHandle findByObject(Object obj) {
      return ProxyPlayerFactory.ofObject(this.proxy, obj);
   }
}
