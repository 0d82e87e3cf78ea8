/*
 * Answers player and plugin lookups from a BungeeCord ProxyServer: player lookups turn each
 * ProxiedPlayer into BotSettings through PlayerConnection, and plugin lookups read the proxy's
 * plugin manager and return its descriptions as EncryptedResource or PluginDetails values.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;

@RequiredArgsConstructor
public class BungeeProxyAdapter implements PlayerRegistry {

    private final AbstractBootstrap plugin;
    private final ProxyServer proxy;

    @Getter
    private final ServerHolder store;

    @Override
    public Collection<BotSettings> getAllProfiles() {
        // Covers only players currently connected to the proxy, each converted by findByObject.
        return proxy.getPlayers().stream().map(this::findByObject).collect(Collectors.toList());
    }

    @Override
    public void refresh() {
        proxy.stop();
    }

    @Override
    public BotSettings findByExactName(String name) {
        return PlayerConnection.fromName(plugin, proxy, name);
    }

    @Override
    public BotSettings findByUuid(UUID uuid) {
        ProxiedPlayer player = proxy.getPlayer(uuid);
        // Returns null rather than a settings object when no player with this UUID is online.
        return player != null ? findByObject(player) : null;
    }

    @Override
    public EncryptedResource[] getProfiles() {
        Collection<Plugin> plugins = proxy.getPluginManager().getPlugins();
        // Sized to the plugin count up front; the loop fills it in the manager's iteration order.
        EncryptedResource[] rawPlugins = new EncryptedResource[plugins.size()];
        int i = 0;
        for (Plugin plugin : plugins) {
            PluginDescription description = plugin.getDescription();
            File file = plugin.getFile();
            // Each author is wrapped in a one-element list, and the path is null for a plugin with
            // no backing file.
            rawPlugins[i++] = new EncryptedResource(
                    description.getName(), description.getVersion(),
                    ReadOnlyList.of(description.getAuthor()),
                    file != null ? file.toPath() : null
            );
        }
        return rawPlugins;
    }

    @Override
    public PluginQuery wrapProxyObject(ClassRef<?> obj) {
        return new CommandWrapper(proxy, obj);
    }

    @Override
    public @Nullable PluginDetails findEntry(String name) {
        Plugin plugin = proxy.getPluginManager().getPlugin(name);
        // Both an unknown plugin name and a plugin without a description give null.
        if (plugin == null) {
            return null;
        }

        PluginDescription description = plugin.getDescription();
        if (description == null) {
            return null;
        }
        return new PluginDetails(
                description.getName(),
                description.getVersion(),
                plugin
        );
    }

    @Override
    public BotSettings findByObject(Object obj) {
        return PlayerConnection.fromPlayer(plugin, proxy, obj);
    }

    @Override
    public boolean hasName(String name) {
        // Checks plugin names, not player names.
        return proxy.getPluginManager().getPlugin(name) != null;
    }

    @Override
    public <T> T provide() {
        // Unchecked cast: a caller expecting anything other than ProxyServer gets a
        // ClassCastException where the result is used.
        return (T) proxy;
    }

}
