/*
 * Adapts a Bukkit Server to EntityRegistry. Player and plugin lookups go through the server and
 * its plugin manager, and player wrappers come from BukkitPlayer.get4. Lombok generates a
 * constructor that takes server and then config, plus a getter for config.
 */
package com.prisarel.antibot;

import java.nio.file.Path;
import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

@AllArgsConstructor
public class PluginPlatform implements EntityRegistry {

    private final Server server;

    @Getter
    private final CommandSender3 config;

    @Override
    public CommandLifecycle findByType(BotCheck<?> type) {
        // Creates a new executor on every call; nothing is cached.
        return new AntiBotCommandExecutor(server, type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T unwrap() {
        // Unchecked cast: if the caller asks for a type other than Server, a ClassCastException is
        // thrown where the result is assigned.
        return (T) server;
    }

    @Override
    public StatusReport[] getEntries() {
        Plugin[] plugins = server.getPluginManager().getPlugins();
        StatusReport[] dumpEntries = new StatusReport[plugins.length];
        // One report per plugin, in the order the plugin manager returns them.
        int i = 0;
        for (Plugin plugin : plugins) {
            PluginDescriptionFile description = plugin.getDescription();
            Path path;
            try {
                path = FileUtils.locationOf(plugin.getClass()).toPath();
            } catch (Exception e) {
                // Any failure to locate the plugin's file leaves path null rather than skipping
                // the entry.
                path = null;
            }
            dumpEntries[i++] = new StatusReport(
                    plugin.getName(),
                    description.getVersion(),
                    description.getAuthors(),
                    path
            );
        }
        return dumpEntries;
    }

    @Override
    public BotConnection findByUuid(UUID uuid) {
        Player player = server.getPlayer(uuid);
        // Server.getPlayer returns null when no online player has that UUID, and that null is
        // passed on to the caller.
        return player != null ? findByKey(player) : null;
    }

    @Override
    public BotConnection findByKey(Object object) {
        return BukkitPlayer.get4(server, object);
    }

    @Override
    public BotConnection findByName(String name) {
        return BukkitPlayer.get4(server, name);
    }

    @Override
    public Collection<BotConnection> getAll() {
        // Builds a new list on each call from the players online at that moment.
        return BukkitCompat.getOnlinePlayers().stream().map(this::findByKey).collect(Collectors.toList());
    }

    @Override
    public void reset() {
        // Shuts down the whole server, not only this plugin.
        server.shutdown();
    }

    @Override
    public boolean containsName(String name) {
        // Checks plugin names, not player names.
        return server.getPluginManager().getPlugin(name) != null;
    }

}
