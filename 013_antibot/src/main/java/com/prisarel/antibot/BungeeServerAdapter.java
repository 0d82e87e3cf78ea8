/*
 * Adapts a BungeeCord ProxyServer to the ConsoleApi interface, so the rest of the program reaches
 * players, plugins and proxy shutdown through one object. Player lookups become SessionKey values
 * through BungeeAudience. Plugin queries go through the proxy's plugin manager. The CommandSender2
 * given at construction is returned unchanged by getStore.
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

public class BungeeServerAdapter implements ConsoleApi {

    private final ProxyServer proxy;
    private final CommandSender2 config;

    public BungeeServerAdapter(ProxyServer proxy, CommandSender2 config) {
        this.proxy = proxy;
        this.config = config;
    }

    /**
     * Unchecked cast: the caller chooses T, and a wrong choice fails with ClassCastException where
     * the result is used, not here.
     */
    @Override
    public <T> T getProxy() {
        return (T) proxy;
    }

    @Override
    public PluginLifecycle findByType(PluginSettings<?> clazz) {
        return new ProxyCommandAdapter(proxy, clazz);
    }

    @Override
    public SessionKey findByName(String s) {
        return BungeeAudience.of(proxy, s);
    }

    @Override
    public SessionKey findByUuid(UUID uuid) {
        ProxiedPlayer proxiedPlayer = proxy.getPlayer(uuid);
        // Returns null when no player with that UUID is online, instead of wrapping a missing
        // player.
        return proxiedPlayer != null ? findByObject(proxiedPlayer) : null;
    }

    @Override
    public SessionKey findByObject(Object o) {
        return BungeeAudience.of(proxy, o);
    }

    @Override
    public Collection<SessionKey> getAll() {
        return proxy.getPlayers().stream().map(this::findByObject).collect(Collectors.toList());
    }

    /**
     * Looks up a plugin by this name, not a player.
     */
    @Override
    public boolean hasName(String p) {
        return proxy.getPluginManager().getPlugin(p) != null;
    }

    /**
     * Stops the whole proxy, not just this plugin.
     */
    @Override
    public void flush() {
        proxy.stop();
    }

    @Override
    public CommandSender2 getStore() {
        return config;
    }

    @Override
    public EncodedMessage[] toArray() {
        // One entry per loaded plugin, in the plugin manager's iteration order. The author becomes
        // a one-element list, and the path is null when a plugin has no file.
        Collection<Plugin> plugins = proxy.getPluginManager().getPlugins();
        EncodedMessage[] sdat = new EncodedMessage[plugins.size()];
        int pIndex = 0;
        for (Plugin plugin : plugins) {
            PluginDescription desc = plugin.getDescription();
            File file = plugin.getFile();
            sdat[pIndex++] = new EncodedMessage(desc.getName(), desc.getVersion(), ListOptions.of(new String[]{desc.getAuthor()}), file != null ? file.toPath() : null);
        }
        return sdat;
    }
}
