/*
 * Implements ProfileRegistry on a BungeeCord proxy. Player lookups by UUID, name or player object
 * are turned into JoinGuard values through BungeePlayerSender, using the bootstrap and proxy held
 * here. It also reports whether a plugin is loaded, wraps bot checks as BungeeCommand handles,
 * exposes the raw ProxyServer, and builds a description array of the loaded plugins.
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
 * Lombok generates a constructor taking pluginHolder, proxy and index in declaration order, and
 * index also gets a generated getIndex().
 */
@RequiredArgsConstructor
public class BungeePlatform implements ProfileRegistry {

    private final AbstractBootstrap pluginHolder;
    private final ProxyServer proxy;
    @Getter private final MessageSender index;

    @Override
    public JoinGuard findByUuid(UUID uniqueId) {
        ProxiedPlayer proxiedPlayer = this.proxy.getPlayer(uniqueId);
        // An offline or unknown UUID yields null rather than a JoinGuard.
        return proxiedPlayer != null ? this.findByKey(proxiedPlayer) : null;
    }

    @Override
    public JoinGuard findByKey(Object player) {
        return BungeePlayerSender.byPlayer(this.pluginHolder, this.proxy, player);
    }

    @Override
    public JoinGuard findByName(String name) {
        return BungeePlayerSender.byName(this.pluginHolder, this.proxy, name);
    }

    @Override
    public Collection<JoinGuard> listAll() {
        // Each currently connected player is mapped through findByKey, so the list reflects the
        // proxy's player set at the moment of the call.
        return this.proxy.getPlayers().stream().map(this::findByKey).collect(Collectors.toList());
    }

    @Override
    public boolean contains(String pluginName) {
        Plugin plugin = this.proxy.getPluginManager().getPlugin(pluginName);
        return plugin != null;
    }

    @Override
    public CheckHandle query(AbstractBotCheck<?> abstractBotCheck) {
        return new BungeeCommand(this.proxy, abstractBotCheck);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get2() {
        // This cast is unchecked: the caller picks T, and a type other than ProxyServer fails with
        // ClassCastException where the result is assigned.
        return (T) this.proxy;
    }

    @Override
    public void save() {
        this.proxy.stop();
    }

    @Override
    public EncryptedStrings[] getAll() {
        Collection<Plugin> plugins = this.proxy.getPluginManager().getPlugins();

        // The array is sized from the plugin collection and filled in its iteration order, and a
        // plugin with no file gets a null path.
        EncryptedStrings[] availablePlugins = new EncryptedStrings[plugins.size()];
        int pos = 0;
        for (Plugin plugin : plugins) {
            PluginDescription description = plugin.getDescription();
            File file = plugin.getFile();
            availablePlugins[pos++] = new EncryptedStrings(description.getName(),
                    description.getVersion(), ListenerSnapshot.of(description.getAuthor()), file != null ? file.toPath() : null
            );
        }

        return availablePlugins;
    }
}
