/*
 * Exposes a BotCheck as a BungeeCord proxy command: the constructor takes the command name and
 * aliases from the check, register and unregister attach it to the proxy's plugin manager, and
 * both running and tab-completing pass the sender, its name, whether it is a player, the command
 * name and the arguments to the check.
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

public final class BotCommand extends Command implements CommandLifecycle, TabExecutor {
    /**
     * The shifts run after the addition, so this is 0 >>> 8 << 8 << 1 << 16, which is 0; toArray
     * with a zero-length array lets the collection size the result itself.
     */
    private static int defaultArgCount = 0 >>> 8 << 2 + 6 << 1 << (40 - 24);
    private final BotCheck<?> spec;
    private final ProxyServer proxy;

    @Override
    public void register() {
        // The owning plugin is taken from the check's scheduler, so the check must already have
        // one before register is called.
        proxy.getPluginManager().registerCommand((Plugin) spec.getScheduler().getPlugin(), this);
    }

    public BotCommand(ProxyServer proxy, BotCheck<?> spec) {
        // The permission is null and the aliases come from the collection the check returns.
        super(spec.getName(), null, spec.isEnabled4().toArray(new String[defaultArgCount]));
        this.proxy = proxy;
        this.spec = spec;
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        List result = spec.query(sender, sender.getName(), sender instanceof ProxiedPlayer, getName(), args);
        // A null result from the check becomes an empty list, so the proxy never receives null.
        return result != null ? result : Collections.emptyList();
    }

    @Override
    public void unregister() {
        proxy.getPluginManager().unregisterCommand(this);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        spec.execute(sender, sender.getName(), sender instanceof ProxiedPlayer, getName(), args);
    }
}
