/*
 * Adapts a Bukkit Server to the PlayerRegistry interface. Every player lookup, whether by UUID,
 * name or raw object, ends in BukkitPlayerSender.getOrCreate with the shared settings and server.
 * Plugin queries read the server's plugin manager directly. getProfiles turns each loaded plugin
 * into an EncryptedResource, and provide hands back the wrapped Server cast to whatever type the
 * caller expects.
 */
package com.prisarel.antibot;

import java.nio.file.Path;
import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

@AllArgsConstructor
public class BukkitServerAdapter implements PlayerRegistry {

    private static final int outputOffset = (0 >>> 37 | 0 << -37);
    private static final int trueFlag = Integer.reverse(-2147483648);
    private static final int falseFlag = (0 >>> 237 | 0 << -237) & 0;

    private final CommandContext settings;
    private final Server server;

    @Getter
    private final ServerHolder store;

    @Override
    public Collection<BotSession> getAllProfiles() {
        // Each entry from AntiBotHelper.getPlayers goes through findByObject, so the list holds
        // one session per player in that collection.
        return AntiBotHelper.getPlayers().stream()
                .map(this::findByObject)
                .collect(Collectors.toList());
    }

    @Override
    public EncryptedResource[] getProfiles() {
        Plugin[] plugins = server.getPluginManager().getPlugins();
        EncryptedResource[] infos = new EncryptedResource[plugins.length];
        // outputOffset is 0 because both shifts of zero give zero, so filling starts at slot 0;
        // the array is sized to plugins.length, so each plugin takes exactly one slot.
        int i = BukkitServerAdapter.outputOffset;
        for (Plugin plugin : plugins) {
            PluginDescriptionFile description = plugin.getDescription();
            Path source;
            try {
                source = FileUtils.getJarLocation(plugin.getClass()).toPath();
            } catch (Exception ignored) {
                source = null;
            }
            infos[i++] = new EncryptedResource(plugin.getName(), description.getVersion(), description.getAuthors(), source);
        }
        return infos;
    }

    @Override
    public boolean hasName(String name) {
        // trueFlag is Integer.reverse of the sign bit, which is 1, and falseFlag is masked with 0,
        // so this is true exactly when the plugin manager knows the name.
        return server.getPluginManager().getPlugin(name) != null ? (BukkitServerAdapter.trueFlag & 1) != 0 : (BukkitServerAdapter.falseFlag & 1) != 0;
    }

    @Override
    public TaskLifecycle matchPluginClass(AbstractCheck<?> abstractCheck) {
        return new CommandRegistrar(server, abstractCheck);
    }

    @Override
    public BotSession findByUuid(UUID uuid) {
        Player player = server.getPlayer(uuid);
        // An unknown or offline UUID yields null rather than a new session.
        return player != null ? findByObject(player) : null;
    }

    @Override
    public BotSession findByObject(Object object) {
        return BukkitPlayerSender.getOrCreate(settings, server, object);
    }

    @Override
    public @Nullable PluginDetails findEntry(String id) {
        Plugin plugin = server.getPluginManager().getPlugin(id);
        if (plugin == null) {
            return null;
        }
        PluginDescriptionFile description = plugin.getDescription();
        // The version is null when the plugin has no description.
        return new PluginDetails(plugin.getName(), description != null ? description.getVersion() : null, plugin);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T provide() {
        // The cast is unchecked, so a caller that asks for a type the Server is not gets a
        // ClassCastException at its own assignment.
        return (T) server;
    }

    @Override
    public void refresh() {
        // This stops the entire server through Server.shutdown rather than reloading anything.
        server.shutdown();
    }

    @Override
    public BotSession findByExactName(String name) {
        // Unlike findByUuid, the name is passed straight to getOrCreate with no check that such a
        // player is online.
        return BukkitPlayerSender.getOrCreate(settings, server, name);
    }
}
