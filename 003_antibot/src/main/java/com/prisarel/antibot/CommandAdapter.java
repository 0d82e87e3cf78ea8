package com.prisarel.antibot;

import java.util.Collections;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.TabExecutor;

public final class CommandAdapter extends Command implements Callbacks, TabExecutor {

    private static int aliasCount = Integer.reverse(0);
    private final ProxyServer proxy;
    private final AbstractTextLookup<?> handler;

    public CommandAdapter(ProxyServer proxy, AbstractTextLookup<?> handler) {
        super(handler.getName(), null, handler.getAllowedNames().toArray(new String[aliasCount]));
        this.proxy = proxy;
        this.handler = handler;
    }

    @Override
    public void onStart() {
        this.proxy.getPluginManager().unregisterCommand(this);
    }

    @Override
    public void onStop() {
        this.proxy.getPluginManager().registerCommand((Plugin) this.handler.getPlatform().getPlugin(), this);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        this.handler.execute(sender, sender.getName(), sender instanceof ProxiedPlayer, this.getName(), args);
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> suggestions = this.handler.suggest(sender, sender.getName(), sender instanceof ProxiedPlayer, this.getName(), args);
        return suggestions != null ? suggestions : Collections.emptyList();
    }
}
