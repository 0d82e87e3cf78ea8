/*
 * Exposes a BotCheck as a proxy command: execution and tab completion both pass the sender, its
 * name, whether it is a player, the command name and the arguments to the check. onStart registers
 * the command under the plugin reached through the check, and onStop unregisters it.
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

public final class AntiBotCommand3 extends Command
        implements StateListener, TabExecutor {

    private final BotCheck<?> handler;
    /**
     * Integer.reverse(0) is 0, so toArray in the constructor receives an empty array and allocates
     * one of the right size.
     */
    private static int emptyArraySize = Integer.reverse(0);
    private final ProxyServer proxy;
    public void execute(CommandSender sender, String[] args) {
        handler.runCheck(sender, sender.getName(), sender instanceof ProxiedPlayer, getName(), args);
    }

    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> list = handler.checkAndCollect(sender, sender.getName(), sender instanceof ProxiedPlayer, getName(), args);
        // A null list from the check becomes an empty list, so completion never returns null.
        return list != null ? list : Collections.emptyList();
    }

    @Override
    public void onStart() {
        proxy.getPluginManager().registerCommand((Plugin) handler.getTarget2().getPlugin(), this);
    }

    @Override
    public void onStop() {
        proxy.getPluginManager().unregisterCommand(this);
    }

    public AntiBotCommand3(ProxyServer proxy, BotCheck<?> handler) {
        // The command name and aliases come from the check; the permission is null.
        super(handler.getCheckName(), null, handler.getEntries().toArray(new String[emptyArraySize]));
        this.proxy = proxy;
        this.handler = handler;
    }
}
