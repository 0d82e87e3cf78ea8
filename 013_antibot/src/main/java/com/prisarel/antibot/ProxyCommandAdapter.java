/*
 * Exposes a command described by PluginSettings on the BungeeCord proxy. Execution and tab
 * completion both hand the sender, its name, whether it is a player, the command name and the
 * arguments to the context.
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

public final class ProxyCommandAdapter extends Command implements PluginLifecycle, TabExecutor {

    private final ProxyServer proxy;
    private final PluginSettings<?> context;

    public ProxyCommandAdapter(ProxyServer proxy, PluginSettings<?> context) {
        // Uses a null permission and the whitelist as aliases; Integer.reverse(0) is 0, so toArray
        // allocates a correctly sized array.
        super(context.getName(), null, context.getWhitelist().toArray(new String[Integer.reverse(0)]));
        this.proxy = proxy;
        this.context = context;
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> arguments = context.runCheck(
                sender, sender.getName(), sender instanceof ProxiedPlayer, getName(), args);
        // A null result from runCheck becomes an empty list.
        return arguments != null ? arguments : Collections.emptyList();
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        context.checkAndRun(sender, sender.getName(), sender instanceof ProxiedPlayer, getName(), args);
    }

    @Override
    public void register() {
        // The registry's plugin object must be a BungeeCord Plugin, or the cast throws
        // ClassCastException.
        proxy.getPluginManager().registerCommand((Plugin) context.getRegistry().getPlugin(), this);
    }

    @Override
    public void unregister() {
        proxy.getPluginManager().unregisterCommand(this);
    }
}
