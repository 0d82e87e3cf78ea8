/*
 * Routes a proxy command to a shared check handler. Running the command and asking for tab
 * completion both pass the same five values to the handler: the sender, its name, whether it is a
 * player, this command's name and the raw arguments. One handler can therefore serve several
 * commands and tell them apart by name. The enable and disable hooks change this command's
 * registration with the proxy's plugin manager.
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

public final class AntiBotCommand3 extends Command implements TabCompleteSupport, TabExecutor {

    private static int flags;
    private AbstractCheck<?> handler;
    private ProxyServer proxy;

    public AntiBotCommand3(String name, AbstractCheck<?> handler, ProxyServer proxy) {
        super(name);
        this.handler = handler;
        this.proxy = proxy;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        String name = sender.getName();
        boolean player = sender instanceof ProxiedPlayer;
        this.handler.dispatch(sender, name, player, getName(), args);
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        String name = sender.getName();
        boolean player = sender instanceof ProxiedPlayer;
        List suggestions = this.handler.dispatchWithResult(sender, name, player, getName(), args);
        // A null result from the handler is replaced by an empty list, so the proxy always gets an
        // iterable to walk.
        return suggestions != null ? suggestions : Collections.emptyList();
    }

    @Override
    public void onEnable() {
        this.proxy.getPluginManager().unregisterCommand(this);
    }

    @Override
    public void onDisable() {
        // The handler context's dispatcher is cast to Plugin, so a dispatcher of any other type
        // throws ClassCastException here.
        this.proxy.getPluginManager().registerCommand((Plugin) this.handler.getContext().getDispatcher(), this);
    }
}
