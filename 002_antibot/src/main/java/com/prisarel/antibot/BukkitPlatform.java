/*
 * Adapts a Bukkit Server to PlatformApi by routing player lookups through PlayerResolver with the
 * held Storage and Server, reading plugin data from the server's plugin manager, and wrapping bot
 * checks in a TaskRunner bound to the server.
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
public class BukkitPlatform implements PlatformApi {

    private final Storage storage;
    private final Server server;
    @Getter private final Config console;

    @Override
    public LoginSession getByName(String name) {
        return PlayerResolver.resolveByName(this.storage, this.server, name);
    }

    @Override
    public LoginSession getByUuid(UUID uuid) {
        Player player = server.getPlayer(uuid);
        // Returns null when the server has no player with this UUID.
        return player != null ? getPlayer(player) : null;
    }

    @Override
    public PluginInfo[] getCommands() {
        Plugin[] plugins = server.getPluginManager().getPlugins();
        // The array has one slot per plugin, and the loop fills each slot in order.
        PluginInfo[] infos = new PluginInfo[plugins.length];
        int index = 0;
        for (Plugin plugin : plugins) {
            PluginDescriptionFile description = plugin.getDescription();
            // location of the plugin's code; null when it cannot be determined
            Path path = null;
            // Any exception while locating the class is swallowed, which leaves path null so that
            // plugin is still listed.
            try { path = ClassLocator.getClassLocation(plugin.getClass()).toPath(); }
            catch (Exception ignored) {}

            infos[index++] = new PluginInfo(plugin.getName(), description.getVersion(), description.getAuthors(), path);
        }

        return infos;
    }

    @Override
    public TaskHandle getByKey(AbstractBotCheck<?> task) {
        return new TaskRunner(server, task);
    }

    @Override
    public Collection<LoginSession> getAll() {
        // Converts each online player through getPlayer into a new list.
        return PlayerRegistry.getOnlinePlayers().stream().map(this::getPlayer).collect(Collectors.toList());
    }

    @Override
    public boolean containsName(String name) {
        return server.getPluginManager().getPlugin(name) != null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getHandle() {
        // The cast is unchecked, so a caller that asks for a type other than Server gets a
        // ClassCastException at its own assignment.
        return (T) server;
    }

    @Override
    public LoginSession getPlayer(Object input) {
        return PlayerResolver.resolve(this.storage, this.server, input);
    }

    @Override
    public void clear() {
        // Clearing shuts down the entire server.
        server.shutdown();
    }
}
