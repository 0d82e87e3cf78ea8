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

public class BukkitServerBridge implements UserRegistry {
    private final Server server;
    private final PluginBootstrap pluginFactory;
    private final CommandDispatcher context;
    private static int loopStart;
    private static int outputIndex;
    private static int presentFlags = Integer.reverse(Integer.MIN_VALUE);
    private static int absentFlags = Integer.reverse(0);
    static {
        outputIndex = 0 >>> 100 | 0 << -100;
        loopStart = Integer.reverse(0);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T provide() {
        return (T) server;
    }

    @Override
    public boolean containsName(String name) {
        return server.getPluginManager().getPlugin(name) != null ? (presentFlags & 1) != 0 : (absentFlags & 1) != 0;
    }

    @Override
    public Collection<PlayerSession> getAll() {
        return BukkitBridge.getOnlinePlayers2().stream().map(this::findByValue).collect(Collectors.toList());
    }

    @Override
    @Nullable
    public EncryptedStrings2 getCached(String s) {
        Plugin plugin = server.getPluginManager().getPlugin(s);
        if (plugin == null) return null;
        PluginDescriptionFile desc = plugin.getDescription();
        return new EncryptedStrings2(plugin.getName(), desc != null ? desc.getVersion() : null, plugin);
    }

    @Override
    public PlayerSession findByExactName(String playerName) {
        return BukkitPlayerAdapter.wrapByName(pluginFactory, server, playerName);
    }

    @Generated
    public BukkitServerBridge(PluginBootstrap pluginFactory, Server server, CommandDispatcher context) {
        this.pluginFactory = pluginFactory;
        this.server = server;
        this.context = context;
    }

    @Override
    public ConnectionInfo[] getProperties() {
        Plugin[] plugins = this.server.getPluginManager().getPlugins();
        ConnectionInfo[] info = new ConnectionInfo[plugins.length];
        int i = outputIndex;

        Plugin[] pluginArray = plugins;
        int length = pluginArray.length;

        for (int index = loopStart; index < length; ++index) {
            Plugin plugin = pluginArray[index];
            PluginDescriptionFile description = plugin.getDescription();
            Path codeSource;

            try {
                codeSource = FileResourceUtils.getCodeLocation(plugin.getClass()).toPath();
            } catch (Exception e) {
                codeSource = null;
            }

            info[i++] = new ConnectionInfo(plugin.getName(), description.getVersion(), description.getAuthors(), codeSource);
        }

        return info;
    }

    @Override
    public PlayerSession findByValue(Object o) {
        return BukkitPlayerAdapter.wrapAny(pluginFactory, server, o);
    }

    @Override
    public void reload() {
        this.server.shutdown();
    }

    @Override
    public Lifecycle createScheduler(AbstractCommand<?> command) {
        return new BukkitLifecycle(this.server, command);
    }

    @Override
    public PlayerSession findByUuid(UUID playerUUID) {
        Player player = server.getPlayer(playerUUID);
        return player != null ? findByValue(player) : null;
    }

    @Override
    @Generated
    public CommandDispatcher getDefaultUser() {
        return context;
    }
}
