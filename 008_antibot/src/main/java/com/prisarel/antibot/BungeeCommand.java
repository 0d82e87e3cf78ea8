/*
 * Adapts an AbstractCheck to a BungeeCord command, with the check supplying the name and aliases.
 * Both running the command and tab completion hand the check the sender, its name, whether it is a
 * ProxiedPlayer, the command name and the raw arguments.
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

public final class BungeeCommand extends Command implements TabCompleteSupport, TabExecutor {

    final ProxyServer proxy;
    final AbstractCheck<?> provider;
    static int count = Integer.reverse(0);

    public BungeeCommand(ProxyServer proxy, AbstractCheck<?> provider) {
        // count is Integer.reverse(0), which is 0, so toArray gets an empty array and allocates
        // one sized to the alias list.
        super(provider.getName(), null, provider.getAliases().toArray(new String[count]));
        this.proxy = proxy;
        this.provider = provider;
    }

    @Override
    public void onEnable() {
        proxy.getPluginManager().unregisterCommand(this);
    }

    @Override
    public void onDisable() {
        Object plugin = provider.getContext().getPlugin();
        this.proxy.getPluginManager().registerCommand((Plugin) plugin, this);
    }

    public void execute(CommandSender sender, String[] args) {
        this.provider.dispatch(sender, sender.getName(), sender instanceof ProxiedPlayer, getName(), args);
    }


    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> result = this.provider.dispatchWithResult(sender, sender.getName(), sender instanceof ProxiedPlayer, getName(), args);
        // A null result from the check becomes an empty list, so the proxy always receives an
        // iterable.
        return (result != null) ? result : Collections.<String>emptyList();
    }
}
