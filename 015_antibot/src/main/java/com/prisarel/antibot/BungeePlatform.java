/*
 * Adapts a BungeeCord proxy to the AntiBotPlatform interface. Player lookups are wrapped as
 * PlatformPlayer objects by ClientConnection.create, command senders are wrapped by BotCommand,
 * and plugin queries read the proxy's plugin manager. The plugin, proxy and settings given at
 * construction are kept for the object's life and shared by every method.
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

/**
 * Lombok builds the constructor from the three final fields in declaration order: plugin, proxy,
 * settings.
 */
@RequiredArgsConstructor
public class BungeePlatform implements AntiBotPlatform {

    private final AntiBotPlugin pluginDir;
    private final ProxyServer proxy;

    @Getter
    private final PluginSettings config;

    /**
     * The cast is unchecked, so a caller asking for any type other than the proxy's own gets a
     * ClassCastException where it uses the result.
     */
    @Override
    public <T> T resolve() {
        return (T) this.proxy;
    }

    @Override
    public void clear() {
        this.proxy.stop();
    }

    @Override
    public PlatformPlayer getByName(Object object) {
        return ClientConnection.create(this.pluginDir, this.proxy, object);
    }

    @Override
    public Collection<PlatformPlayer> getAll() {
        // Each online ProxiedPlayer goes through the Object overload of getByName.
        return this.proxy.getPlayers().stream().map(this::getByName).collect(Collectors.toList());
    }

    @Override
    public PlatformPlayer getByUuid(UUID uuid) {
        ProxiedPlayer player = this.proxy.getPlayer(uuid);
        // Null when no player with that UUID is connected.
        return player != null ? this.getByName(player) : null;
    }

    @Override
    public PlatformPlayer getByName(String string) {
        return ClientConnection.create(this.pluginDir, this.proxy, string);
    }

    @Override
    public SenderWrapper add(SenderRef<?> sender) {
        return new BotCommand(this.proxy, sender);
    }

    @Override
    public PluginData[] toArray() {
        Collection<Plugin> plugins = this.proxy.getPluginManager().getPlugins();
        PluginData[] data = new PluginData[plugins.size()];
        int index = 0;
        // The outer loop runs once, and the break ends it after every plugin has filled its slot
        // in iteration order.
        while (true) {
            for (Plugin plugin : plugins) {
                PluginDescription description = plugin.getDescription();
                File file = plugin.getFile();
                int count = index++;
                // The single author string becomes a one-element list, and the path is null for a
                // plugin without a file.
                data[count] = new PluginData(description.getName(), description.getVersion(), ReadOnlyList.of(new String[]{description.getAuthor()}), file != null ? file.toPath() : null);
            }
            break;
        }
        return data;
    }

    @Override
    public boolean containsName(String name) {
        return this.proxy.getPluginManager().getPlugin(name) != null;
    }

    @Override
    @Nullable
    public PluginInfo getProfile(String name) {
        Plugin plugin = this.proxy.getPluginManager().getPlugin(name);
        if (plugin == null) {
            return null;
        }
        PluginDescription description = plugin.getDescription();
        if (description == null) {
            return null;
        }
        return new PluginInfo(description.getName(), description.getVersion(), plugin);
    }
}
