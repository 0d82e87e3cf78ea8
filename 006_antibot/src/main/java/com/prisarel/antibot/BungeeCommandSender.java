/*
 * Adapts a BungeeCord CommandSender to the MessageSink interface. Text passed to send runs as a
 * proxy command on the sender's behalf, and sendRaw shows text to the sender as a chat message.
 * Permission checks and the name are passed through to the wrapped sender.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;

/**
 * The constructor is private, so create is the only way to build an instance.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class BungeeCommandSender implements MessageSink {

    private static final int PREFIX_INDEX = 0;
    private static final int MIN_PREFIX_LENGTH = PREFIX_INDEX + 2;
    private static final int PREFIX_LENGTH = 1;
    private static final char PREFIX_CHAR = '/';

    private final ProxyServer proxy;
    private final CommandSender sender;

    public static BungeeCommandSender create(ProxyServer proxy, CommandSender sender) {
        return new BungeeCommandSender(proxy, sender);
    }

    @Override
    public void send(String text) {
        // Drop a leading slash before dispatching the text as a command
        if (text.length() >= MIN_PREFIX_LENGTH && text.charAt(PREFIX_INDEX) == PREFIX_CHAR) {
            text = text.substring(PREFIX_LENGTH);
        }
        proxy.getPluginManager().dispatchCommand(sender, text);
    }

    @Override
    public void sendRaw(String text) {
        // fromLegacyText turns legacy colour-coded text into chat components before sending.
        sender.sendMessage(TextComponent.fromLegacyText(text));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getValue() {
        // The cast is unchecked, so asking for the wrong type fails with ClassCastException where
        // the caller uses the result.
        return (T) sender;
    }

    @Override
    public boolean hasPermission(String permission) {
        return sender.hasPermission(permission);
    }

    @Override
    public String getName() {
        return sender.getName();
    }
}
