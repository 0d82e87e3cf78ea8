package com.prisarel.antibot;

import java.nio.file.Path;
import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.Generated;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public class BukkitServerAdapter implements UserRegistry {

    private final AntiBotPlugin2 settings;
    private final Server server;
    @lombok.Getter
    private final BotLogSink database;

    @Generated
    public BukkitServerAdapter(AntiBotPlugin2 settings, Server server, BotLogSink database) {
        this.settings = settings;
        this.server = server;
        this.database = database;
    }

    @Override
    public <T> T getServer() {
        return (T) server;
    }

    @Override
    public StringVault[] getEntries() {
        Plugin[] plugins = server.getPluginManager().getPlugins();
        StringVault[] result = new StringVault[plugins.length];

        int index = 0;
        for (Plugin plugin : plugins) {
            PluginDescriptionFile description = plugin.getDescription();
            Path path;
            try {
                path = JarLocator.getJarFile(plugin.getClass()).toPath();
            } catch (Exception ex) {
                path = null;
            }
            result[index++] = new StringVault(plugin.getName(), description.getVersion(), description.getAuthors(), path);
        }
        return result;
    }

    @Override
    public boolean containsName(String session) {
        return server.getPluginManager().getPlugin(session) != null;
    }

    @Nullable
    @Override
    public ObfuscatedStrings getSession(String session) {
        Plugin plugin = server.getPluginManager().getPlugin(session);
        if (plugin == null) {
            return null;
        }
        PluginDescriptionFile description = plugin.getDescription();
        String version = description != null ? description.getVersion() : null;
        return new ObfuscatedStrings(plugin.getName(), version, plugin);
    }

    @Override
    public Callbacks createCallbacks(AbstractTextLookup<?> configuration) {
        return new Forwarder(server, configuration);
    }

    @Override
    public PlayerSender getProfile(Object object) {
        return BukkitPlayerSender2.of(settings, server, object);
    }

    @Override
    public PlayerSender getByName(String name) {
        return BukkitPlayerSender2.of(settings, server, name);
    }

    @Override
    public PlayerSender getByUuid(UUID uuid) {
        Player player = server.getPlayer(uuid);
        return player != null ? getProfile(player) : null;
    }

    @Override
    public Collection<PlayerSender> getAll() {
        return BukkitCompat.getOnlinePlayers().stream().map(this::getProfile).collect(Collectors.toList());
    }

    @Override
    public void reload() {
        server.shutdown();
    }
}
