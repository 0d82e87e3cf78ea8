/*
 * Adapts a Bukkit Server to the PlayerRepository interface. Player lookups by name, id or raw
 * player object all go through BukkitPlayerSender, registrations wrap a task in a BotCommand, and
 * plugin metadata comes from the plugin manager. The server and account are fixed at construction
 * and shared by every method.
 */
package com.prisarel.antibot;

import java.nio.file.Path;
import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Lombok generates a constructor taking server and then settings, the final fields in declaration
 * order.
 */
@RequiredArgsConstructor
public class BukkitServerAdapter implements PlayerRepository {

    /**
     * Rotating 33554432 (bit 25) right by 121, which Java reduces to 25, gives 1, so hasName reads
     * bit 0 as set when a plugin is found.
     */
    private static int FOUND_FLAGS = (33554432 >>> 121 | 33554432 << -121) & ~0;
    private static int MISSING_FLAGS;

    static {
        // Both shifts of 0 give 0, so the missing-plugin branch of hasName yields false.
        MISSING_FLAGS = (0 >>> 148 | 0 << ~148 + 1) & ~0;
    }

    private final Server server;
    private final Account settings;

    @Override
    public PlayerHandle findByName(String name) {
        return BukkitPlayerSender.findByName(server, name);
    }

    @Override
    public PlayerHandle findById(UUID uuid) {
        Player player = server.getPlayer(uuid);
        // Resolves the online Player first and then reuses findByKey, so both paths build handles
        // the same way; an offline or unknown id returns null.
        return player != null ? findByKey(player) : null;
    }

    @Override
    public PlayerHandle findByKey(Object p) {
        return BukkitPlayerSender.findByKey(server, p);
    }

    @Override
    public TaskResult createRegistration(CachedLookup<?> task) {
        return new BotCommand(server, task);
    }

    @Override
    public Collection<PlayerHandle> getEntries() {
        // Players come from BukkitUtils rather than the stored server, and each one is converted
        // through findByKey into a new list.
        return BukkitUtils.getOnlinePlayers2().stream().map(this::findByKey).collect(Collectors.toList());
    }

    @Override
    public MessageBundle[] getSlots() {
        Plugin[] plugins = server.getPluginManager().getPlugins();
        MessageBundle[] infos = new MessageBundle[plugins.length];
        Plugin plugin;
        Path jarPath;
        int i = 0;
        for (Plugin loaded : plugins) {
            plugin = loaded;
            PluginDescriptionFile description = plugin.getDescription();
            try {
                // A plugin whose jar location cannot be resolved still gets an entry with a null
                // path, so every array slot is filled.
                jarPath = JarLocator.getJarLocation(plugin.getClass()).toPath();
            } catch (Exception e) {
                jarPath = null;
            }
            infos[i++] = new MessageBundle(plugin.getName(), description.getVersion(),
                    description.getAuthors(), jarPath);
        }
        return infos;
    }

    @Override
    public boolean hasName(String name) {
        return server.getPluginManager().getPlugin(name) != null ? (FOUND_FLAGS & 1) != 0 : (MISSING_FLAGS & 1) != 0;
    }

    @Override
    public <T> T getServer() {
        // Unchecked cast: the caller chooses T, and any type other than a Server supertype fails
        // with ClassCastException at the call site.
        return (T) server;
    }

    @Override
    public void clear() {
        // Stops the whole server, not just this repository.
        server.shutdown();
    }

    @Override
    public Account getAccount() {
        return settings;
    }
}
