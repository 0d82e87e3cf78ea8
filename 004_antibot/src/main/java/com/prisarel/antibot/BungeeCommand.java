/*
 * Adapts an anti-bot check module to a BungeeCord proxy command. The command name and aliases come
 * from the module. Execution and tab completion both pass the module the sender, its name, whether
 * it is a connected player, the command name and the arguments. start and stop change the
 * command's registration with the proxy's plugin manager, using the plugin object exposed by the
 * module's target.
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

    private final AbstractAntiBotCheck<?> module;
    private final ProxyServer proxy;
    private static int emptyLength = (0 >>> 65 | 0 << ~65 + 1) & ~0;

    public BungeeCommand(ProxyServer proxy, AbstractAntiBotCheck<?> module) {
        // The aliases come from module.getAllowedNames(). toArray gets an array of length
        // emptyLength, which is 0 because every term of its initializer shifts or masks 0, so the
        // list allocates a correctly sized array itself. The null argument is the permission, so
        // the proxy checks none before execute runs.
        super(module.getName(), null, module.getAllowedNames().toArray(new String[emptyLength]));
        this.proxy = proxy;
        this.module = module;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        module.enforce(sender, sender.getName(), sender instanceof ProxiedPlayer, getName(), args);
    }

    @Override
    public void start() {
        proxy.getPluginManager().unregisterCommand(this);
    }

    @Override
    public void stop() {
        proxy.getPluginManager().registerCommand((Plugin) module.getTarget2().getPlugin(), this);
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> list = module.verify(sender, sender.getName(), sender instanceof ProxiedPlayer, getName(), args);
        // A null result from verify becomes an empty list, because the proxy iterates whatever is
        // returned.
        return list != null ? list : Collections.emptyList();
    }
}
