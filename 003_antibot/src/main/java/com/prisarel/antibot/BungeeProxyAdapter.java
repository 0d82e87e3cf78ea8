package com.prisarel.antibot;

import java.io.File;
import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.Generated;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;

public class BungeeProxyAdapter implements PlatformAdapter {

    private final ProxyServer proxy;
    private final Database db;
    private final PlayerFactory playerFactory;

    private static final int flagA;
    private static final int flagB;
    private static final int flagC;

    static {
        int minValue = Integer.MIN_VALUE;
        int zero = 0;
        flagA = Integer.reverse(minValue); // 0b0000_0000_0000_0000_0000_0000_0000_0001
        flagC = zero >>> 17 | zero << -17;
        flagB = Integer.reverse(zero);
    }

    @Generated
    @Override
    public Database getDatabase() {
        return db;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getProxy() {
        return (T) proxy;
    }

    @Override
    public Collection<PlatformPlayer> getAll() {
        return proxy.getPlayers().stream().map(this::getProfile).collect(Collectors.toList());
    }

    @Override
    public PlatformCommand createCommand(CommandLookup<?> lookup) {
        return new BungeeCommand(proxy, lookup);
    }

    @Override
    public PlatformPlayer getByUuid(UUID uniqueId) {
        ProxiedPlayer player = proxy.getPlayer(uniqueId);
        return player != null ? getProfile(player) : null;
    }

    @Override
    public PlatformPlayer getProfile(Object o) {
        return BungeePlayerResolver.resolve(playerFactory, proxy, o);
    }

    @Override
    public PlatformPlayer getByName(String name) {
        return BungeePlayerResolver.resolveByName(playerFactory, proxy, name);
    }

    @Override
    public void reload() {
        proxy.stop();
    }

    @Override
    public PluginEntry[] getEntries() {
        Collection<Plugin> plugins = proxy.getPluginManager().getPlugins();
        PluginEntry[] entries = new PluginEntry[plugins.size()];
        int i = flagC;
        for (Plugin plugin : plugins) {
            PluginDescription description = plugin.getDescription();
            File file = plugin.getFile();
            entries[i++] = new PluginEntry(description.getName(), description.getVersion(),
                    ReadOnlyList.of(new String[]{description.getAuthor()}), file != null ? file.toPath() : null);
        }
        return entries;
    }

    @Nullable
    @Override
    public PluginSession getSession(String name) {
        Plugin plugin = proxy.getPluginManager().getPlugin(name);
        if (plugin == null) {
            return null;
        } else {
            PluginDescription description = plugin.getDescription();
            if (description == null) {
                return null;
            } else {
                return new PluginSession(description.getName(), description.getVersion(), plugin);
            }
        }
    }

    @Override
    public boolean containsName(String name) {
        return (proxy.getPluginManager().getPlugin(name) != null ? flagA : flagB & 1) != 0;
    }

    @Generated
    public BungeeProxyAdapter(PlayerFactory playerFactory, ProxyServer proxy, Database db) {
        this.playerFactory = playerFactory;
        this.proxy = proxy;
        this.db = db;
    }
}
