/*
 * Adapts a BungeeCord ProxyServer to the NameResolver contract. Plugin checks and listings go
 * through the proxy's plugin manager, player lookups by object or by name go to
 * BungeePlayer.lookup, and reset stops the proxy itself. The settings handler passed in is only
 * stored and handed back by getHandler.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.Collection;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;

public class BungeeProxyAdapter implements NameResolver {

    private final ProxyServer proxy;
    private final StringHandler settings;

    public BungeeProxyAdapter(ProxyServer proxy, StringHandler settings) {
        this.proxy = proxy;
        this.settings = settings;
    }

    @Override
    public boolean contains(String name) {
        return proxy.getPluginManager().getPlugin(name) != null;
    }

    @Override
    public PlayerSender resolve(Object player) {
        return BungeePlayer.lookup(proxy, player);
    }

    @Override
    public StringHandler getHandler() {
        return settings;
    }

    @Override
    public PlayerSender find(String name) {
        return BungeePlayer.lookup(proxy, name);
    }

    @Override
    public ConnectionEntry[] entries() {
        // The array is sized from this collection, so each plugin gets one slot; a plugin with no
        // file gets a null path rather than being skipped.
        Collection<Plugin> plugins = proxy.getPluginManager().getPlugins();
        ConnectionEntry[] list = new ConnectionEntry[plugins.size()];
        int r = 0;
        for (Plugin plugin : plugins) {
            PluginDescription desc = plugin.getDescription();
            File file = plugin.getFile();
            list[r++] = new ConnectionEntry(desc.getName(), desc.getVersion(), ReadOnlyList.of(new String[]{desc.getAuthor()}), file != null ? file.toPath() : null);
        }
        return list;
    }

    /**
     * Unchecked cast of the raw proxy: T is whatever the caller asks for, so a wrong type fails
     * with ClassCastException where the caller assigns it.
     */
    @Override
    public <T> T get3() {
        //noinspection unchecked
        return (T) proxy;
    }

    @Override
    public TabCompleteSupport adapt(AbstractCheck<?> check) {
        return new BungeeCommand(proxy, check);
    }

    @Override
    public Collection<PlayerSender> getAll() {
        return proxy.getPlayers().stream().map(this::resolve).collect(Collectors.toList());
    }

    @Override
    public void reset() {
        proxy.stop();
    }
}
