/*
 * Adapts a Bukkit Server to the PlatformBridge interface. Player lookups by UUID, exact name or
 * raw object all end in BukkitPlayer.create with the shared owner and server, while plugin queries
 * read the server's plugin manager. The owner, server and store are fixed at construction. Absent
 * players or plugins yield null rather than an exception, and refresh stops the whole server
 * instead of reloading anything.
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
public class BukkitPlatformAdapter implements PlatformBridge {

    private final PluginBootstrap owner;
    private final Server server;
    @Getter private final BotConfig store;

    @Override
    public PlayerSession findByType(ClassKey<?> pattern) {
        return new AntiBotCommand(server, pattern);
    }

    @Override
    public AntiBotPlayer findById(UUID uuid) {
        Player player = server.getPlayer(uuid);
        // getPlayer only finds online players, so an offline UUID returns null without reaching
        // resolve.
        return player != null ? resolve(player) : null;
    }

    @Override
    @Nullable
    public PluginDetails findByAlias(String key) {
        Plugin targetPlugin = server.getPluginManager().getPlugin(key);
        if (targetPlugin != null) {
            PluginDescriptionFile description = targetPlugin.getDescription();
            // A plugin with no description still yields details, just with a null version.
            return new PluginDetails(targetPlugin.getName(), description != null ? description.getVersion() : null, targetPlugin);
        } else {
            return null;
        }
    }

    @Override
    public AntiBotPlayer resolve(Object object) {
        return BukkitPlayer.create(owner, server, object);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T supply() {
        // The cast is unchecked: the server is returned as whatever T the caller infers, so a
        // mismatched type fails with a ClassCastException where the caller uses the value.
        return (T) server;
    }

    @Override
    public Collection<AntiBotPlayer> getAll() {
        return ServerBridge.getOnlinePlayers2().stream().map(this::resolve).collect(Collectors.toList());
    }

    @Override
    public boolean contains(String id) {
        return server.getPluginManager().getPlugin(id) != null;
    }

    @Override
    public PluginInfo[] getEntries() {
        Plugin[] pl = server.getPluginManager().getPlugins();
        PluginInfo[] array = new PluginInfo[pl.length];
        int i = 0;
        for (Plugin plugin : pl) {
            PluginDescriptionFile description = plugin.getDescription();
            Path path;
            try {
                // When the jar location cannot be determined, the plugin is still listed with a
                // null path, so one unlocatable plugin does not abort the whole listing.
                path = FileUtils.getJarLocation(plugin.getClass()).toPath();
            } catch (Exception e) {
                path = null;
            }
            array[i++] = new PluginInfo(plugin.getName(), description.getVersion(), description.getAuthors(), path);
        }
        return array;
    }

    @Override
    public void refresh() {
        server.shutdown();
    }

    @Override
    public AntiBotPlayer findExact(String name) {
        return BukkitPlayer.create(owner, server, name);
    }
}
