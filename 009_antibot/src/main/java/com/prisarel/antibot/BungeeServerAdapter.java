/*
 * Adapts a BungeeCord ProxyServer to the PlayerRepository interface. It turns connected players
 * into BotSession objects through ProxyUtils.of and turns plugin metadata into MessageBundle
 * entries. Lookups by UUID and the full player listing both go through findByKey, so they rely on
 * ProxyUtils.of accepting a ProxiedPlayer. The proxy and account are fixed at construction.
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

/**
 * Lombok generates a constructor that takes the proxy and the account in field order.
 */
@RequiredArgsConstructor
public class BungeeServerAdapter implements PlayerRepository {

    private final ProxyServer proxy;

    @Getter
    private final Account account;

    @Override
    public BotSession findByName(String name) {
        return ProxyUtils.of(proxy, name);
    }

    @Override
    public BotSession findByKey(Object plainName) {
        return ProxyUtils.of(proxy, plainName);
    }

    @Override
    public BotSession findById(UUID uuid) {
        ProxiedPlayer player = proxy.getPlayer(uuid);
        // getPlayer yields null when no connected player has this UUID, and that null is returned
        // as is rather than wrapped.
        return player != null ? findByKey(player) : null;
    }

    @Override
    public Collection<BotSession> getEntries() {
        // Builds a new list from the players connected at call time, so a returned collection does
        // not follow later joins or quits.
        return proxy.getPlayers().stream().map(this::findByKey).collect(Collectors.toList());
    }

    @Override
    public boolean hasName(String name) {
        // Picks one of two constant bit expressions depending on whether the plugin manager finds
        // a plugin with this name.
        return proxy.getPluginManager().getPlugin(name) != null ? (32768 >>> 111 | 32768 << -111 & ~0 & 1) != 0 : (0 >>> 23 | 0 << ~23 + 1 & ~0 & 1 << 1) != 0;
    }

    @Override
    public void clear() {
        // Stops the whole proxy, not just the entries this repository exposes.
        proxy.stop();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProxy() {
        // The cast is unchecked, so a caller that expects any type other than ProxyServer gets a
        // ClassCastException at its own assignment.
        return (T) proxy;
    }

    @Override
    public MessageBundle[] getSlots() {
        Collection<Plugin> plugins = proxy.getPluginManager().getPlugins();
        // The array is sized from the plugin collection up front, and the loop fills exactly one
        // slot per plugin in iteration order.
        MessageBundle[] infos = new MessageBundle[plugins.size()];
        int i = 0 << 31 | 0 >>> 1;
        for (Plugin plugin : plugins) {
            PluginDescription description = plugin.getDescription();
            // A plugin may have no file, and in that case the bundle's path is null.
            File file = plugin.getFile();
            infos[i++] = new MessageBundle(description.getName(), description.getVersion(), ArrayUtils.of(new String[]{description.getAuthor()}), file != null ? file.toPath() : null);
        }
        return infos;
    }

    @Override
    public CommandLifecycle createTask(ThrottledCheck<?> task) {
        // Each call creates a new AntiBotCommand bound to this proxy and the given check.
        return new AntiBotCommand(proxy, task);
    }
}
