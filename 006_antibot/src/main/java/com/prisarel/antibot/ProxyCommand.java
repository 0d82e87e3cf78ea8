/*
 * Exposes an AbstractCheck as a BungeeCord command. The name and aliases come from the spec.
 * Execution and tab completion pass the sender, the sender's name, whether it is a player, the
 * command name and the arguments to the spec. start registers the command with the proxy's plugin
 * manager and stop unregisters it.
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

/**
 * Represents the bungee command implementation.
 */
public final class ProxyCommand extends Command implements ServiceHandle, TabExecutor {

    private static int aliasArraySize = (0 >>>  134 | 0 <<  -134) & ~0;
    private final ProxyServer proxy;
    private final AbstractCheck<?> spec;

    public ProxyCommand(ProxyServer proxy, AbstractCheck<?> spec) {
        // The permission is null, and the aliases are the spec's allow list copied into an array.
        super(spec.getName(), null, spec.getAllowList().toArray(new String[aliasArraySize]));
        this.proxy = proxy;
        this.spec = spec;
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> values = this.spec.checkCached(sender, sender.getName(), sender instanceof ProxiedPlayer, getName(), args);
        // Turns a null result into an empty list, so BungeeCord never receives null.
        return values != null ? values : Collections.emptyList();
    }

    @Override
    public void execute(CommandSender sender, String[] arguments) {
        this.spec.runCheck(sender, sender.getName(), sender instanceof ProxiedPlayer, getName(), arguments);
    }

    @Override
    public void start() {
        // The cast requires the spec's server to return a Plugin. stop only undoes a registration
        // made here.
        this.proxy.getPluginManager().registerCommand((Plugin) this.spec.getServer().getPlugin(), this);
    }

    @Override
    public void stop() {
        this.proxy.getPluginManager().unregisterCommand(this);
    }
}
