/*
 * Adapts a CommandProvider into a BungeeCord command that can also tab-complete. Between start and
 * stop it stays registered with the proxy under the provider's owning plugin. Both running and
 * completing pass the sender, its name, whether it is a connected player and this command's name
 * on to the provider.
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

    private final CommandProvider<?> handler;
    private final ProxyServer proxy;

    public BungeeCommand(ProxyServer proxy, CommandProvider<?> handler) {
        // The provider's name becomes the primary label, its names become aliases, and no
        // permission node is set here.
        super(handler.getName(), null, handler.getNames().toArray(new String[0]));
        this.proxy = proxy;
        this.handler = handler;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        this.handler.dispatch(sender, sender.getName(), sender instanceof ProxiedPlayer, this.getName(), args);
    }

    @Override
    public void start() {
        // The owner's plugin object is cast to a BungeeCord Plugin, so the owner must wrap one or
        // registration fails with a ClassCastException.
        this.proxy.getPluginManager().registerCommand((Plugin) this.handler.getOwner().getPlugin(), this);
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> match = this.handler.tryDispatch(sender, sender.getName(), sender instanceof ProxiedPlayer, this.getName(), args);
        // The provider may return null when it has no suggestions, and an empty list is returned
        // in that case.
        return match != null ? match : Collections.emptyList();
    }

    @Override
    public void stop() {
        this.proxy.getPluginManager().unregisterCommand(this);
    }
}
