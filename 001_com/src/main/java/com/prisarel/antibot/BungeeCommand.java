/*
 * Exposes an AbstractCheck handler as a proxy command that also offers tab completion. The command
 * name and aliases come from the handler. Both execution and completion pass the sender, its name,
 * whether it is a player, this command's name and the raw arguments. enable and disable take the
 * command off or put it back on the proxy plugin manager.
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

public final class BungeeCommand extends Command implements Lifecycle, TabExecutor {

    private final ProxyServer proxy;
    private final AbstractCheck<?> handler;

    public BungeeCommand(ProxyServer proxy, AbstractCheck<?> handler) {
        // The permission argument is null; the alias array is copied out of getDeniedNames at
        // construction, so later changes to that collection do not reach the proxy.
        super(handler.getName(), null, handler.getDeniedNames().toArray(new String[0]));
        this.proxy = proxy;
        this.handler = handler;
    }

    @Override
    public void execute(CommandSender commandSender, String[] args) {
        handler.handle(commandSender, commandSender.getName(), commandSender instanceof ProxiedPlayer, getName(), args);
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender commandSender, String[] strings) {
        List<String> result = handler.handleAndReturn(commandSender, commandSender.getName(), commandSender instanceof ProxiedPlayer, getName(), strings);
        // A null from the handler becomes an empty list, so the proxy always receives a value it
        // can iterate.
        return result != null ? result : Collections.emptyList();
    }

    @Override
    public void enable() {
        proxy.getPluginManager().unregisterCommand(this);
    }

    @Override
    public void disable() {
        // The cast needs getPermissions().getPlugin() to return a proxy Plugin instance; any other
        // object throws ClassCastException here.
        proxy.getPluginManager().registerCommand((Plugin) handler.getPermissions().getPlugin(), this);
    }
}
