/*
 * Wraps a BungeeCord proxy and one command sender behind BotCheckHandler, passing messages, name
 * and permission checks straight to the sender and running commands through the proxy's plugin
 * manager. Instances come only from create, since the Lombok constructor is private.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ProxyCommandSender implements BotCheckHandler {

    private static final char COMMAND_PREFIX = '/';

    private final ProxyServer proxy;
    private final CommandSender sender;

    @Override
    public void sendLegacyMessage(String message) {
        this.sender.sendMessage(TextComponent.fromLegacyText(message));
    }

    public static ProxyCommandSender create(ProxyServer proxy, CommandSender sender) {
        return new ProxyCommandSender(proxy, sender);
    }

    @Override
    public String getName() {
        return this.sender.getName();
    }

    @Override
    public boolean hasPermission(String permission) {
        return this.sender.hasPermission(permission);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getSender() {
        // The cast is unchecked, so asking for a type the sender is not fails with
        // ClassCastException where the caller assigns the result, not here.
        return (T) this.sender;
    }

    @Override
    public void dispatchCommand2(String command) {
        // drop the leading slash before dispatching
        if (command.length() >= 2 && command.charAt(0) == COMMAND_PREFIX) {
            // A bare "/" of length 1 keeps its slash and is dispatched as is, while "/help"
            // becomes "help".
            command = command.substring(1);
        }
        this.proxy.getPluginManager().dispatchCommand(this.sender, command);
    }
}
