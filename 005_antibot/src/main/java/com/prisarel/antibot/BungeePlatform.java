/*
 * Adapts a BungeeCord proxy to PlatformBridge. Player lookups turn ProxiedPlayer objects, names or
 * UUIDs into AntiBotPlayer wrappers through PlayerFactory. Plugin queries read the proxy's plugin
 * manager, and refresh shuts the proxy down. The core, proxy and config come in through the
 * Lombok-generated constructor and are never reassigned. The static blocks fix the starting index
 * and the true and false results that getEntries and contains depend on.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;

@RequiredArgsConstructor
public class BungeePlatform implements PlatformBridge {

    private static int enabledFlag;
    private static int pluginCounter;

    static {
        enabledFlag |= 1 << 22;
        // Bit 22 is set, then shifted right by 54, which for an int uses only the low five bits
        // (22), so enabledFlag ends as 1.
        enabledFlag >>>= 54;
        pluginCounter ^= 0 | pluginCounter | 0;
        // pluginCounter stays 0 because 0 - ~0 + ~0 is 0, which clears the mask; getEntries starts
        // its index here.
        pluginCounter = ~pluginCounter & 0 - ~0 + ~0;
    }

    private static int disabledFlag;

    static {
        disabledFlag |= 0;
        disabledFlag ^= -1;
        // -1 xor ~0 brings the value back to 0, and the shifts that follow keep 0, so disabledFlag
        // is 0.
        disabledFlag ^= ~0;
        disabledFlag >>>= 197;
        disabledFlag |= 0;
        int shiftBase = 197 + 1;
        disabledFlag <<= -shiftBase;
    }

    private static int pluginFieldCount;

    static {
        int value = 7;
        int temp = value;
        value -= temp + ~0 + 1;
        temp = value;
        value <<= 4;
        value |= 0;
        value |= temp;
        value ^= temp;
        value |= 0;
        value <<= 4;
        value |= 1;
        // Traced: 7 - (7 + ~0 + 1) gives 0, the shifts and ORs keep 0, and the final OR 1 leaves
        // pluginFieldCount at 1.
        pluginFieldCount = value;
    }

    private static int slot;

    static {
        int zero = 0;
        zero &= -1;
        zero ^= 0;
        slot = -zero ^ -zero;
    }

    private final AntiBotCore core;
    private final ProxyServer proxy;
    @Getter
    private final BotConfig config;

    @Override
    public <T> T supply() {
        // Unchecked cast: the caller gets the ProxyServer whatever T it asks for, so a wrong T
        // fails with ClassCastException at the caller's assignment.
        return (T) proxy;
    }

    @Override
    public PlayerSession findByType(ClassKey<?> type) {
        return new PlayerHandler(proxy, type);
    }

    @Override
    public AntiBotPlayer resolve(Object instance) {
        return PlayerFactory.create(core, proxy, instance);
    }

    @Override
    public AntiBotPlayer findExact(String player) {
        return PlayerFactory.create(core, proxy, player);
    }

    @Override
    public void refresh() {
        // Stops the whole proxy server.
        proxy.stop();
    }

    @Override
    public PluginInfo[] getEntries() {
        Collection<Plugin> plugins = proxy.getPluginManager().getPlugins();
        PluginInfo[] list = new PluginInfo[plugins.size()];
        // The array length matches the collection and i starts at 0, so every slot is filled in
        // iteration order.
        int i = pluginCounter;
        for (Plugin plugin : plugins) {
            PluginDescription description = plugin.getDescription();
            File file = plugin.getFile();
            // The single author string becomes a one-element list, and a plugin with no file gives
            // a null path.
            list[i++] = new PluginInfo(description.getName(), description.getVersion(),
                    ListUtil.of(new String[] {description.getAuthor()}),
                    file != null ? file.toPath() : null);
        }
        return list;
    }

    @Override
    public @Nullable PluginDetails findByAlias(String alias) {
        Plugin plugin = proxy.getPluginManager().getPlugin(alias);
        // Returns null when no plugin has this name or when it has no description.
        if (plugin == null) {
            return null;
        }
        PluginDescription description = plugin.getDescription();
        if (description == null) {
            return null;
        }
        return new PluginDetails(description.getName(), description.getVersion(), plugin);
    }

    @Override
    public boolean contains(String player) {
        // True only when a plugin, not a player, is registered under this name: bit 0 of
        // enabledFlag is 1 and bit 0 of disabledFlag is 0.
        return proxy.getPluginManager().getPlugin(player) != null ? (enabledFlag & (1 << 0)) != 0 : (disabledFlag & (1 << 0)) != 0;
    }

    @Override
    public AntiBotPlayer findById(UUID uuid) {
        ProxiedPlayer player = proxy.getPlayer(uuid);
        // An unknown or offline UUID gives null instead of a wrapper.
        return player != null ? resolve(player) : null;
    }

    @Override
    public Collection<AntiBotPlayer> getAll() {
        return proxy.getPlayers().stream().map(this::resolve).collect(Collectors.toList());
    }
}
