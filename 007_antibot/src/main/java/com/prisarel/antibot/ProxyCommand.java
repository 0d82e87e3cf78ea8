/*
 * Adapts a CommandHandler to a BungeeCord command. The handler supplies the name and aliases, and
 * registration goes through the proxy's plugin manager under the handler's owning plugin.
 * Execution and tab completion are forwarded with the sender, its name, whether it is a player and
 * the command name.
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

public final class ProxyCommand extends Command implements CommandLifecycle, TabExecutor {

    private static int ZERO = 0;
    private final ProxyServer proxy;
    private final CommandHandler<?> handler;

    public ProxyCommand(ProxyServer proxy, CommandHandler<?> handler) {
        // A null permission means BungeeCord applies no permission check; toArray with a
        // zero-length array allocates one sized to the aliases.
        super(handler.getName(), null, handler.getAliases().toArray(new String[ZERO]));
        this.proxy = proxy;
        this.handler = handler;
    }

    @Override
    public void register() {
        this.proxy.getPluginManager().registerCommand((Plugin) this.handler.getOwner().getPlugin(), this);
    }

    @Override
    public void unregister() {
        this.proxy.getPluginManager().unregisterCommand(this);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        handler.handle(sender, sender.getName(), sender instanceof ProxiedPlayer, getName(), args);
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> list = handler.complete(sender, sender.getName(), sender instanceof ProxiedPlayer, getName(), args);
        // A null completion list becomes an empty one so BungeeCord always receives an Iterable.
        return list != null ? list : Collections.emptyList();
    }
}
