/*
 * Adapts the Bukkit server to the AntiBotPlatform interface, so the rest of the plugin can query
 * plugins and players without touching Bukkit types directly. Plugin lookups go through the
 * server's plugin manager, and player lookups are converted into PlatformPlayer objects through
 * PlayerAdapter. The bootstrap and server handed to the constructor are passed along to every
 * PlayerAdapter call.
 */
package com.prisarel.antibot;

import java.nio.file.Path;
import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

@RequiredArgsConstructor
public class BukkitPlatform implements AntiBotPlatform {

    private final AbstractBukkitBootstrap bootstrap;
    private final Server server;
    @Getter
    private final PluginSettings config;

    @Override
    public void clear() {
        // Shuts down the entire server, not only this plugin's state.
        server.shutdown();
    }

    @Override
    public boolean containsName(String name) {
        return server.getPluginManager().getPlugin(name) != null;
    }

    @Override
    public @Nullable PluginInfo getProfile(String name) {
        Plugin plugin = server.getPluginManager().getPlugin(name);
        if (plugin == null) return null;
        PluginDescriptionFile descriptionFile = plugin.getDescription();
        // The version is null when the plugin has no description file; the live Plugin object is
        // carried along with its name.
        return new PluginInfo(plugin.getName(), descriptionFile != null ? descriptionFile.getVersion() : null, plugin);
    }

    @Override
    public SenderWrapper add(SenderRef<?> ref) {
        // Each call builds a new BotCommandRegistrar; nothing is cached.
        return new BotCommandRegistrar(server, ref);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T resolve() {
        // Unchecked cast: a caller asking for a type the Server is not assignable to gets a
        // ClassCastException where the result is used.
        return (T) server;
    }

    @Override
    public PlatformPlayer getByName(String name) {
        return PlayerAdapter.fromName(bootstrap, server, name);
    }

    @Override
    public PluginData[] toArray() {
        Plugin[] plugins = server.getPluginManager().getPlugins();
        PluginData[] pluginDataArray = new PluginData[plugins.length];

        int i = 0;
        for (Plugin plugin : plugins) {
            PluginDescriptionFile descriptionFile = plugin.getDescription();
            Path path;
            try {
                // The location lookup can throw, for example for a class with no resolvable code
                // source; the path is then left null rather than failing the whole listing.
                path = ResourceLocator.getClassLocation(plugin.getClass()).toPath();
            } catch (Exception e) {
                path = null;
            }
            pluginDataArray[i++] = new PluginData(plugin.getName(), descriptionFile.getVersion(), descriptionFile.getAuthors(), path);
        }
        return pluginDataArray;
    }

    @Override
    public Collection<PlatformPlayer> getAll() {
        // Online players come from PlayerHelper rather than this server field, and each one is
        // wrapped through adapt.
        return PlayerHelper.getOnlinePlayers2().stream().map(this::adapt).collect(Collectors.toList());
    }

    @Override
    public PlatformPlayer getByUuid(UUID uniqueId) {
        Player player = server.getPlayer(uniqueId);
        // Returns null when no player with that UUID is online.
        return player != null ? adapt(player) : null;
    }

    @Override
    public PlatformPlayer adapt(Object obj) {
        return PlayerAdapter.adapt(bootstrap, server, obj);
    }
}
