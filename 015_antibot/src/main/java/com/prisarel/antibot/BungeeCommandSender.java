package com.prisarel.antibot;

import lombok.Generated;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;

public class BungeeCommandSender implements PluginSettings {
    private static int prefixChar;
    private static int prefixMinLength;
    private final CommandSender sender;
    private final ProxyServer proxy;
    private static int prefixCharIndex;
    private static int prefixLength;
    static {
        prefixMinLength = (131072 >>> 80 | 131072 << ~80+1) & ~0;
        prefixCharIndex = 0 >>> 225 | 0 << -225;
        prefixChar = Integer.reverse(-201326592);
        prefixLength = Integer.reverse(Integer.MIN_VALUE);
    }

    @Generated
    private BungeeCommandSender(ProxyServer proxy, CommandSender sender) {
        this.proxy = proxy;
        this.sender = sender;
    }

    @Override
    public void log(String message) {
        sender.sendMessage(TextComponent.fromLegacyText(message));
    }

    @Override
    public boolean isKnown(String permission) {
        return sender.hasPermission(permission);
    }

    public static BungeeCommandSender of(ProxyServer proxy, CommandSender sender) {
        return new BungeeCommandSender(proxy, sender);
    }

    @Override
    public <T> T resolve() {
        return (T) sender;
    }

    @Override
    public void handle(String command) {
        // Strip a leading prefix character before dispatching
        if (command.length() >= prefixMinLength && command.charAt(prefixCharIndex) == prefixChar) {
            command = command.substring(prefixLength);
        }
        proxy.getPluginManager().dispatchCommand(sender, command);
    }

    @Override
    public String getName() {
        return sender.getName();
    }
}
