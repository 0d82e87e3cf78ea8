package com.prisarel.antibot;

import java.io.File;
import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;

@AllArgsConstructor
public class BungeeServerAdapter implements EntityRegistry {

    private final ProxyServer proxy;
    @Getter
    private final CommandSender2 config;

    @Override
    public boolean containsName(String name) {
        return proxy.getPluginManager().getPlugin(name) != null;
    }

    @Override
    public void reset() {
        proxy.stop();
    }

    @Override
    public BotConnection findByName(String name) {
        return BungeeSender.resolve(proxy, name);
    }

    @Override
    public BotConnection findByKey(Object key) {
        return BungeeSender.resolve(proxy, key);
    }

    @Override
    public BotConnection findByUuid(UUID uuid) {
        ProxiedPlayer player = proxy.getPlayer(uuid);
        return player != null ? findByKey(player) : null;
    }

    @Override
    public CommandLifecycle findByType(BotCheck<?> check) {
        return new BotCommand(proxy, check);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProxy() {
        return (T) proxy;
    }

    @Override
    public Collection<BotConnection> getAll() {
        return proxy.getPlayers().stream().map(this::findByKey).collect(Collectors.toList());
    }

    @Override
    public StatusReport[] getEntries() {
        Collection<Plugin> plugins = proxy.getPluginManager().getPlugins();
        StatusReport[] info = new StatusReport[plugins.size()];
        int i = 0;
        for (Plugin plugin : plugins) {
            PluginDescription description = plugin.getDescription();
            File file = plugin.getFile();
            info[i++] = new StatusReport(
                    description.getName(),
                    description.getVersion(),
                    MessageSource.of(new String[]{description.getAuthor()}),
                    file != null ? file.toPath() : null
            );
        }

        return info;
    }

}
