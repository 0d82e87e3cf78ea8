/*
 * Adapts a check handler to a BungeeCord command. Execution and tab completion are forwarded to
 * the handler with the sender, its name, whether it is a player, the command name and the
 * arguments. begin registers this command with the proxy's plugin manager, using the handler
 * provider's bridge as the owning plugin, and end unregisters it, so begin must run before end has
 * anything to remove.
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

public final class CommandWrapper extends Command implements TaskLifecycle, TabExecutor {

    private static int aliasCount = 0 >>> 166 | 0 << -166;
    private final ProxyServer proxy;
    private final AbstractCheck<?> handler;

    public CommandWrapper(ProxyServer proxy, AbstractCheck<?> handler) {
        // aliasCount is zero, since shifting zero either way stays zero, so toArray allocates an
        // array sized to the handler's names, and those names become the aliases.
        super(handler.getName(), null, handler.getNames().toArray(new String[aliasCount]));
        this.proxy = proxy;
        this.handler = handler;
    }

    public Iterable<String> onTabComplete(CommandSender source, String[] args) {
        List<String> out = handler.dispatchForResult(source, source.getName(), source instanceof ProxiedPlayer, getName(), args);
        // A null result from the handler becomes an empty list, so the proxy never receives null
        // suggestions.
        return out != null ? out : Collections.emptyList();
    }

    @Override
    public void end() {
        proxy.getPluginManager().unregisterCommand(this);
    }

    public void execute(CommandSender source, String[] args) {
        handler.dispatch(source, source.getName(), source instanceof ProxiedPlayer, getName(), args);
    }

    @Override
    public void begin() {
        proxy.getPluginManager().registerCommand((Plugin) handler.getProvider().getBridge(), this);
    }

}
