/*
 * Exposes a Bukkit Server through the ConsoleInfo interface. Plugin listings are built from the
 * plugin manager, and player lookups by handle or name go through PlayerSender. A UUID lookup
 * first resolves an online Player and then reuses the handle lookup, and getAll maps ServerBridge
 * keys through that same path.
 */
package com.prisarel.antibot;

import java.nio.file.Path;
import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

@AllArgsConstructor
public class BukkitServerAdapter implements ConsoleInfo {

    private final Server server;
    private final PluginSettings settings;

    @Override
    public PluginInfo[] getValues() {
        Plugin[] plugins = server.getPluginManager().getPlugins();
        // The array holds exactly one entry per loaded plugin, filled in plugin-manager order.
        PluginInfo[] infos = new PluginInfo[plugins.length];
        int index = 0;
        for (Plugin plugin : plugins) {
            PluginDescriptionFile description = plugin.getDescription();
            Path path;
            try {
                // If the jar location cannot be resolved, any exception leaves the path null, so
                // that plugin is still listed instead of the whole listing failing.
                path = JarLocator.getJarLocation(plugin.getClass()).toPath();
            } catch (Exception ignored) {
                path = null;
            }
            infos[index++] = new PluginInfo(plugin.getName(), description.getVersion(), description.getAuthors(), path);
        }
        return infos;
    }

    @Override
    public boolean hasName(String pluginName) {
        return server.getPluginManager().getPlugin(pluginName) != null;
    }

    @Override
    public PlayerAccess getByUuid(UUID uuid) {
        Player player = server.getPlayer(uuid);
        // A UUID with no online player returns null without calling the handle lookup.
        return player != null ? getByKey(player) : null;
    }

    @Override
    public PlayerAccess getByKey(Object handle) {
        return PlayerSender.lookup(server, handle);
    }

    @Override
    public PlayerAccess getByName(String name) {
        return PlayerSender.lookup(server, name);
    }

    @Override
    public Collection<PlayerAccess> getAll() {
        return ServerBridge.decodedKeys().stream().map(this::getByKey).collect(Collectors.toList());
    }

    @Override
    public <T> T getValue() {
        // The cast is unchecked, so a caller asking for the wrong T gets a ClassCastException
        // where it uses the result.
        return (T) server;
    }

    @Override
    public PluginSettings getSettings() {
        return settings;
    }

    @Override
    public ServiceHandle query(AbstractCheck<?> check) {
        return new AntiBotCommand2(server, check);
    }

    @Override
    public void reload() {
        server.shutdown();
    }
}
