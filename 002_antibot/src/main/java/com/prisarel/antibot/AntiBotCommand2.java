/*
 * Exposes a Task as a proxy command: the task supplies the name and aliases, tab completion and
 * execution are handed to the task with the sender's name and whether it is a player, and the
 * TaskHandle callbacks add or remove the command in the proxy's plugin manager.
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

public final class AntiBotCommand2 extends Command implements TaskHandle, TabExecutor {

    private final Task<?> handler;

    private final ProxyServer proxy;

    /**
     * Evaluates to zero; it only sizes the alias array given to toArray, which then allocates an
     * array of the right length.
     */
    private static int zero$ = 0 >>> 49 | 0 << -49;

    @Override
    public void onFailure() {
        proxy.getPluginManager().unregisterCommand(this);
    }

    @Override
    public void onSuccess() {
        // The owning plugin is taken by casting the platform context, so that context must be a
        // Plugin or this throws ClassCastException.
        proxy.getPluginManager().registerCommand((Plugin) handler.getPlatform().getContext(), this);
    }

    @Override

    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> completion = handler.verify(sender, sender.getName(), (sender instanceof ProxiedPlayer), this.getName(), args);
        // A null from the task becomes an empty list, so the proxy always gets an iterable.
        return completion != null ? completion : Collections.emptyList();
    }

    public void execute(CommandSender sender, String[] args) {
        handler.dispatchAs(sender, sender.getName(), (sender instanceof ProxiedPlayer), this.getName(), args);
    }

    public AntiBotCommand2(ProxyServer proxy, Task<?> task) {
        super(task.getName(), null, task.getBlacklist().toArray(new String[zero$]));
        this.proxy = proxy;
        this.handler = task;
    }

}
