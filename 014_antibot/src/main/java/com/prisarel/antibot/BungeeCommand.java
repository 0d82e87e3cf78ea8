/*
 * Adapts an AbstractBotCheck into a BungeeCord proxy command. The command's name and aliases come
 * from the check. register and unregister add it to and remove it from the proxy's plugin manager.
 * Both execution and tab completion pass the same five values to the check: the sender, the
 * sender's name, whether the sender is a ProxiedPlayer, the command name and the arguments.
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

public final class BungeeCommand extends Command implements RegistrableCommand, TabExecutor {

    private final AbstractBotCheck<?> commandDefinition;
    private final ProxyServer proxy;
    private static int aliasArraySize = 0;

    public BungeeCommand(ProxyServer proxy, AbstractBotCheck<?> commandDefinition) {
        // The plugin manager needs a String array, so the allowed-names collection is copied into
        // one; aliasArraySize is 0, which lets toArray allocate an array of the right size.
        super(commandDefinition.getName(), null, commandDefinition.getAllowedNames().toArray(new String[aliasArraySize]));
        this.proxy = proxy;
        this.commandDefinition = commandDefinition;
    }

    @Override
    public void register() {
        proxy.getPluginManager().registerCommand((Plugin) commandDefinition.getServer().getPlugin(), this);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The check decides what happens, including any cooldown; this adapter only passes the
        // sender's details to it.
        commandDefinition.checkWithCooldown(sender, sender.getName(), sender instanceof ProxiedPlayer, getName(), args);
    }

    @Override
    public void unregister() {
        proxy.getPluginManager().unregisterCommand(this);
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> result = commandDefinition.checkWithResult(sender, sender.getName(), sender instanceof ProxiedPlayer, getName(), args);
        // A null list from the check becomes an empty list, so the proxy always receives an
        // Iterable.
        return result != null ? result : Collections.emptyList();
    }
}
