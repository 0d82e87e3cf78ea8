/*
 * Adapts a BungeeCord command sender to the MessageSender interface. Permission checks and the
 * name go straight to the sender. sendMessage runs the text as a proxy command on the sender's
 * behalf, while send2 shows the text to them as chat.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class BungeeCommandSender implements MessageSender {
    private static int prefixLength = 1;
    private static int prefixIndex = 0;
    private static int slashChar = '/';

    /**
     * A lone "/" is shorter than this, so it is dispatched unchanged rather than becoming an empty
     * command.
     */
    private static int minCommandLength = 2;

    private final ProxyServer proxy;
    private final CommandSender sender;

    public static BungeeCommandSender of(ProxyServer proxy, CommandSender sender) {
        return new BungeeCommandSender(proxy, sender);
    }

    @Override
    public boolean isValid(String permission) {
        return sender.hasPermission(permission);
    }

    @Override
    public <T> T supply() {
        // This is an unchecked cast of the wrapped CommandSender, so a wrong T only fails where
        // the caller uses the result.
        return (T) sender;
    }

    @Override
    public String getPrefix() {
        return sender.getName();
    }

    @Override
    public void sendMessage(String text) {
        // drop a leading slash before dispatching the command
        String command = text.length() >= minCommandLength && text.charAt(prefixIndex) == slashChar ? text.substring(prefixLength) : text;
        // For example, "/alert hi" is dispatched as "alert hi", while "alert hi" passes through as
        // it is.
        proxy.getPluginManager().dispatchCommand(sender, command);
    }

    @Override
    public void send2(String text) {
        // Legacy colour codes in the text are turned into chat components before sending.
        sender.sendMessage(TextComponent.fromLegacyText(text));
    }
}
