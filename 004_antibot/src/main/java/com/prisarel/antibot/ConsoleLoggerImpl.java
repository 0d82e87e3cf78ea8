/*
 * Adapts a Bukkit Server to PlayerLookup: it checks plugin presence, lists plugin descriptions as
 * ConfigSnapshot records, shuts the server down, and finds players by name, UUID or raw player
 * object, leaving the wrapping to PlayerFactory. Lombok generates the constructor taking the
 * server and log sink and the overriding logger getter.
 */
package com.prisarel.antibot;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

@RequiredArgsConstructor
public class ConsoleLoggerImpl implements PlayerLookup {
    private final Server server;
    @Getter(onMethod_ = {@Override})
    private final LogSink logger;

    @Override
    public boolean contains(String name) {
        boolean result;
        if (server.getPluginManager().getPlugin(name) != null) {
            // The answer is read from the lowest bit of one of two static flag fields, chosen by
            // whether the plugin manager knows the name.
            result = (onlineFlag & 1) != 0;
        } else {
            result = (offlineFlag & 1) != 0;
        }
        return result;
    }
    private static int onlineFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int offlineFlag = Integer.reverse(0);

    @Override
    public Lifecycle findByCriteria(AbstractAntiBotCheck<?> abstractAntiBotCheck) {
        return new AntiBotCommand2(server, abstractAntiBotCheck);
    }

    @Override
    public <T> T isEnabled2() {
        // Unchecked cast: the caller chooses T, and a type other than the server's fails with
        // ClassCastException at the caller's assignment.
        return (T) server;
    }

    @Override
    public void formatWithDetails() {
        // Stops the whole server through the Bukkit API.
        server.shutdown();
    }

    @Override
    public ConfigSnapshot[] toArray() {
        Plugin[] plugins = server.getPluginManager().getPlugins();
        // One snapshot per plugin, in the order the plugin manager returns them.
        ConfigSnapshot[] snapshots = new ConfigSnapshot[plugins.length];
        int i = 0;
        for (Plugin plugin : plugins) {
            PluginDescriptionFile desc = plugin.getDescription();
            Path path;
            try {
                File codeLocation = FileUtils.getCodeLocation(plugin.getClass());
                path = codeLocation.toPath();
            } catch (Exception e) {
                // A plugin whose code location cannot be found still gets a snapshot, with a null
                // path, so one failure does not abort the listing.
                path = null;
            }
            snapshots[i++] = new ConfigSnapshot(plugin.getName(), desc.getVersion(), desc.getAuthors(), path);
        }
        return snapshots;
    }

    @Override
    public PlayerSession getByName(String playerName) {
        return PlayerFactory.byName(server, playerName);
    }

    @Override
    public PlayerSession getByUuid(UUID uuid) {
        Player player = server.getPlayer(uuid);
        if (player != null) {
            // Bukkit's UUID lookup finds only online players, so offline or unknown UUIDs give
            // null.
            return getByKey(player);
        } else {
            return null;
        }
    }

    @Override
    public PlayerSession getByKey(Object player) {
        return PlayerFactory.wrap(server, player);
    }

    @Override
    public Collection<PlayerSession> getAllEntries() {
        // Takes the online list from AntiBotCore rather than from the server field and wraps each
        // entry through getByKey into a new list.
        return AntiBotCore.getOnlinePlayers2().stream().map(this::getByKey).collect(Collectors.toList());
    }
}
