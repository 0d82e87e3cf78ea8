package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class BungeeCommandSender implements LogSink {

    private final ProxyServer proxy;
    private final CommandSender sender;

    @Override
    public void log(String message) {
        sender.sendMessage(TextComponent.fromLegacyText(message));
    }

    @Override
    public <T> T isEnabled2() {
        return (T) sender;
    }

    @Override
    public boolean isEnabled(String permission) {
        return sender.hasPermission(permission);
    }

    public static BungeeCommandSender create(ProxyServer server, CommandSender sender) {
        return new BungeeCommandSender(server, sender);
    }

    @Override
    public String getName() {
        return sender.getName();
    }

    private static int minPrefixLength = 2;
    private static int prefixIndex = 0;
    private static int prefixChar = '/';
    private static int prefixLength = 1;

    @Override
    public void print(String command) {
        // drops a leading '/' before dispatching the command
        int length = command.length();
        if (length >= minPrefixLength && command.charAt(prefixIndex) == prefixChar) {
            command = command.substring(prefixLength);
        }
        proxy.getPluginManager().dispatchCommand(sender, command);
    }
}
