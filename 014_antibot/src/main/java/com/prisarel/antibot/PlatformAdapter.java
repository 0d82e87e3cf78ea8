/*
 * Adapts a Bukkit Server to ProfileRegistry. Through the plugin manager it answers plugin-presence
 * queries and builds an EncryptedStrings record for each plugin. Player lookups by object, name or
 * UUID go through GamePlayer.wrap with the stored loader. Lombok generates the constructor in
 * field order (userFactory, server, config) and a getter for config.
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
public class PlatformAdapter implements ProfileRegistry {

    private static int pluginIndex;
    private static int missingFlag;
    private static int loopStart;
    private static int foundFlag;

    private final AntiBotLoader userFactory;
    private final Server server;
    private final @Getter MessageSender config;

    static {
        foundFlag = Integer.reverse(Integer.MIN_VALUE);
        missingFlag = Integer.reverse(0);
        pluginIndex = 0 >>> 124 | 0 << 124;
        loopStart = 0 >>> 214 | 0 << 214;
    }

    @Override
    public boolean contains(String pluginName) {
        // Returns the low bit of foundFlag or missingFlag, depending on whether the plugin manager
        // knows the name.
        return server.getPluginManager().getPlugin(pluginName) != null ? (foundFlag & 1) != 0 : (missingFlag & 1) != 0;
    }

    @Override
    public CheckHandle query(AbstractBotCheck<?> botCheck) {
        return new CommandRegistrar(server, botCheck);
    }

    @Override
    public <T> T get2() {
        // Unchecked cast: the caller chooses T, and a wrong T fails with ClassCastException where
        // the result is assigned.
        return (T) server;
    }

    @Override
    public Collection<JoinGuard> listAll() {
        return BukkitCompat.getOnlinePlayers2().stream().map(this::findByKey).collect(Collectors.toList());
    }

    @Override
    public EncryptedStrings[] getAll() {
        Plugin[] plugins = server.getPluginManager().getPlugins();
        EncryptedStrings[] result = new EncryptedStrings[plugins.length];
        // result is sized to the plugin count and filled in getPlugins order from pluginIndex
        // upward.
        int resultIndex = pluginIndex;
        for (Plugin plugin : plugins) {
            PluginDescriptionFile description = plugin.getDescription();
            Path jar;
            try {
                // If the jar location can't be found, jar is left null so that one plugin doesn't
                // stop the listing.
                jar = FileUtils.getClassLocation(plugin.getClass()).toPath();
            } catch (Exception e) {
                jar = null;
            }

            result[resultIndex++] = new EncryptedStrings(
                    plugin.getName(),
                    description.getVersion(),
                    description.getAuthors(),
                    jar);
        }
        return result;
    }

    @Override
    public JoinGuard findByKey(Object key) {
        return GamePlayer.wrap(userFactory, server, key);
    }

    @Override
    public JoinGuard findByUuid(UUID uuid) {
        Player player = server.getPlayer(uuid);
        // Returns null when no online player has this UUID.
        return player != null ? findByKey(player) : null;
    }

    @Override
    public void save() {
        // save stops the whole server rather than writing anything.
        server.shutdown();
    }

    @Override
    public JoinGuard findByName(String name) {
        return GamePlayer.wrap(userFactory, server, name);
    }
}
