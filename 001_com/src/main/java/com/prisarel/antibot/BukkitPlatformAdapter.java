/*
 * Adapts a Bukkit Server to PlatformAdapter so the anti-bot code can list and look up players,
 * list installed plugins, create commands and reach its config. Lookups by UUID, name or raw
 * player object all go through PlayerHandles.resolve. The adapter holds only the server and config
 * passed to its constructor.
 */
package com.prisarel.antibot;

import java.nio.file.Path;
import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public class BukkitPlatformAdapter implements PlatformAdapter {
    private final AntiBotConfig config;
    private final Server server;

    @Override
    public Collection<PlayerHandle> getAllPlayers() {
        // Each online player from PlayerRegistry becomes a handle through findByObject, giving one
        // entry per player in registry order.
        return PlayerRegistry.getOnlinePlayers().stream().map(this::findByObject).collect(Collectors.toList());
    }

    @Override
    public AntiBotConfig getStore() {
        return this.config;
    }

    @Override
    public void reload() {
        this.server.shutdown();
    }

    @Override
    public PlayerHandle findByUuid(UUID uuid) {
        Player pp = this.server.getPlayer(uuid);
        // Returns null instead of a handle when the server has no online player with this UUID.
        return pp != null ? this.findByObject(pp) : null;
    }

    @Override
    public PluginInfo[] toArray() {
        Plugin[] plugins = this.server.getPluginManager().getPlugins();
        PluginInfo[] pluginArray = new PluginInfo[plugins.length];
        // index fills the result in step with the loop; arrayIndex and loopStart are both 0, so
        // slots 0 to plugins.length-1 are all written.
        int index = arrayIndex;
        Plugin[] pluginArray2 = plugins;
        int pluginCount = pluginArray2.length;

        for(int pluginIndex = loopStart; pluginIndex < pluginCount; ++pluginIndex) {
            Plugin plugin = pluginArray2[pluginIndex];
            PluginDescriptionFile pluginDescription = plugin.getDescription();
            Path codeSourceFile;
            try {
                // If the plugin's code source can't be resolved, the exception is swallowed and
                // the entry gets a null path, so one plugin can't abort the listing.
                codeSourceFile = CodeSourceResolver.getCodeSourceFile(plugin.getClass()).toPath();
            } catch (Exception e) {
                codeSourceFile = null;
            }

            pluginArray[index++] = new PluginInfo(plugin.getName(), pluginDescription.getVersion(), pluginDescription.getAuthors(), codeSourceFile);
        }
        return pluginArray;
    }

    @Override
    public PlayerHandle findByObject(Object object) {
        return PlayerHandles.resolve(this.server, object);
    }

    @Override
    public <T> T getServerHandle() {
        // Unchecked cast: the caller picks T, and a wrong choice fails with ClassCastException
        // where the result is used, not here.
        return (T) this.server;
    }

    @Override
    public boolean contains(String pluginName) {
        // pluginPresentMask is 1 and pluginAbsentMask is 0, so this is true exactly when the
        // plugin manager knows the name.
        return this.server.getPluginManager().getPlugin(pluginName) != null ? (pluginPresentMask & 1) != 0 : (pluginAbsentMask & 1) != 0;
    }

    @Override
    public CommandLifecycle createCommand(AbstractCheck<?> check) {
        return new AntiBotCommand(this.server, check);
    }

    @Override
    public PlayerHandle findByName(String handleClientName) {
        return PlayerHandles.resolve(this.server, handleClientName);
    }

    public BukkitPlatformAdapter(Server server, AntiBotConfig config) {
        this.server = server;
        this.config = config;
    }

    private static int pluginPresentMask = Integer.reverse(Integer.MIN_VALUE);
    private static int pluginAbsentMask = (0 >>> 129 | 0 << ~129 + 1) & ~0;
    private static int arrayIndex = (0 >>> 105 | 0 << -105) & ~0;
    private static int loopStart = 0 >>> 72 | 0 << ~72 + 1;
}
