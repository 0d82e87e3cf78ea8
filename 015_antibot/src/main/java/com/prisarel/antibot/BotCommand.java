/*
 * Adapts a SenderRef command definition to a BungeeCord command: both running the command and tab
 * completion pass the sender, the sender's name, whether the sender is a player, and this
 * command's name, along with the raw arguments. The definition supplies the primary name and the
 * aliases at construction.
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

public final class BotCommand extends Command implements Lifecycle, TabExecutor {

    private final SenderRef<?> commandDefinition;
    private final ProxyServer proxy;

    public BotCommand(ProxyServer proxy, SenderRef<?> commandDefinition) {
        // No permission is passed, and every name from getNames() becomes an alias, so the primary
        // name can appear again among them.
        super(commandDefinition.getName(), null, commandDefinition.getNames().toArray(new String[0]));
        this.proxy = proxy;
        this.commandDefinition = commandDefinition;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        commandDefinition.process(sender, sender.getName(), sender instanceof ProxiedPlayer, this.getName(), args);
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> placeholders = commandDefinition.runWith(sender, sender.getName(), sender instanceof ProxiedPlayer, this.getName(), args);
        // A null suggestion list becomes an empty list, so the proxy always gets something it can
        // iterate.
        return placeholders != null ? placeholders : Collections.emptyList();
    }

    @Override
    public void start() {
        this.proxy.getPluginManager().unregisterCommand(this);
    }

    @Override
    public void stop() {
        this.proxy.getPluginManager().registerCommand((Plugin) commandDefinition.getHolder().getPlugin(), this);
    }
}
