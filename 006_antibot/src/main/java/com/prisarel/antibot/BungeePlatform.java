/*
 * Adapts a BungeeCord ProxyServer to the PlayerLookup interface. Lookups by key, by name and by
 * connected player all go through BungeePlatform's own getByKey or BungeeProxiedPlayer.find. The
 * plugin list becomes PluginInfo records, and checks are wrapped as ProxyCommand lifecycles.
 * Lombok generates a constructor that takes the proxy and the MessageSink, both final.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;

@RequiredArgsConstructor
public class BungeePlatform implements PlayerLookup {

    private final ProxyServer proxy;
    /**
     * Evaluates to 1. The shift distances are masked to 18 and 14 bits, so 0x40000 >>> 18 gives 1
     * and 0x40000 << 14 overflows to 0.
     */
    private static final int flagA = 0x40000 >>> 50 | 0x40000 << -50;

    @Override
    public ConnectedPlayer getByKey(Object key) {
        return BungeeProxiedPlayer.find(proxy, key);
    }

    @Override
    public <T> T getValue() {
        return (T) proxy;
    }

    @Override
    public PluginInfo[] getValues() {
        Collection<Plugin> plugins = proxy.getPluginManager().getPlugins();
        PluginInfo[] pluginInfo = new PluginInfo[plugins.size()];
        // pluginCounter is 0, so plugins fill the array from slot 0 in the collection's iteration
        // order, one slot each.
        int index = pluginCounter;
        for (Plugin lib : plugins) {
            PluginDescription description = lib.getDescription();
            File file = lib.getFile();
            int slot = index++;
            String name = description.getName();
            String version = description.getVersion();
            // authorCount is 1 and zeroIndex is 0, so the list holds exactly the single author
            // string from the description.
            String[] authors = new String[authorCount];
            authors[zeroIndex] = description.getAuthor();
            // A plugin without a backing file gets a null path instead of failing.
            pluginInfo[slot] = new PluginInfo(
                name,
                version,
                ReadOnlyList.wrap(authors),
                file != null ? file.toPath() : null
            );
        }
        return pluginInfo;
    }

    @Override
    public ConnectedPlayer getByName(String string) {
        return BungeeProxiedPlayer.find(proxy, string);
    }

    @Getter
    private final MessageSink cache;

    @Override
    public ConnectedPlayer getByUuid(UUID uuid) {
        ProxiedPlayer player = proxy.getPlayer(uuid);
        // Returns null for an unknown UUID. Otherwise the ProxiedPlayer itself is passed as the
        // key to getByKey.
        return player != null ? (ConnectedPlayer) this.getByKey((Object) player) : null;
    }

    @Override
    public Lifecycle query(AbstractCheck<?> check) {
        return new ProxyCommand(proxy, check);
    }

    @Override
    public void reload() {
        proxy.stop();
    }

    private static final int flagB = (0 >>> 216 | 0 << -216) & ~0;

    @Override
    public boolean hasName(String name) {
        // flagA is 1 and flagB is 0, so this is true exactly when the plugin manager knows a
        // plugin by that name.
        return proxy.getPluginManager().getPlugin(name) != null ? (flagA & 1) != 0 : (flagB & 1) != 0;
    }

    @Override
    public Collection<ConnectedPlayer> getAll() {
        // Builds a new list on each call, with one wrapper per player connected at that moment.
        return proxy.getPlayers().stream().map(this::getByKey).collect(Collectors.toList());
    }

    private static final int pluginCounter = Integer.reverse(0);

    private static final int authorCount = 65536 >>> 176 | 65536 << ~176 + 1;

    private static final int zeroIndex = 0 >>> 172 | 0 << ~172 + 1;
}
