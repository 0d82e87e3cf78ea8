/*
 * Adapts a CachedLookup handler to a BungeeCord proxy command. The handler supplies the name and
 * aliases. Execution and tab completion are delegated to it with the sender, the sender's name,
 * whether the sender is a player, the command's registered name and the arguments.
 */
package com.prisarel.antibot;

import java.util.Collections;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.TabExecutor;

public final class AntiBotCommand extends Command implements TaskResult, TabExecutor {

    private static int aliasArrayLength = 0;

    private final ProxyServer proxy;
    private final CachedLookup<?> handler;

    public AntiBotCommand(ProxyServer proxy, CachedLookup<?> handler) {
        // A zero-length array lets toArray allocate an alias array of the right size itself; the
        // permission is left null.
        super(handler.getName(), null, handler.getFilterNames().toArray(new String[aliasArrayLength]));
        this.proxy = proxy;
        this.handler = handler;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        handler.executeCached(sender, sender.getName(), sender instanceof ProxiedPlayer, getName(), args);
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] strings) {
        List<String> list = handler.checkCached(sender, sender.getName(), sender instanceof ProxiedPlayer, getName(), strings);
        // A null result from the handler becomes an empty list.
        return list != null ? list : Collections.emptyList();
    }

    @Override
    public void register() {
        // The scheduler's plugin must be a BungeeCord Plugin, or this cast fails.
        proxy.getPluginManager().registerCommand((Plugin) handler.getScheduler().getPlugin(), this);
    }

    @Override
    public void unregister() {
        proxy.getPluginManager().unregisterCommand(this);
    }
}
