/*
 * Wraps a BungeeCord CommandSender and the ProxyServer behind the CommandSender2 interface.
 * Messages, name and permission checks go straight to the wrapped sender. Commands are sent
 * through the proxy's plugin manager with that sender as their source, after a leading prefix is
 * cut off.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;

public class ProxyCommandSender implements CommandSender2 {

    /**
     * These four static fields are read only by dispatchCommand2, which uses them as the minimum
     * length, the index checked, the length cut off and the character compared.
     */
    private static int minLength = (512 >>> 40 | 512 << ~40 + 1) & ~0;
    private static int zeroIndex = 0 >>> 184 | 0 << ~184 + 1;
    private static int prefixLength = 67108864 >>> 218 | 67108864 << -218;
    private static int slashChar = Integer.reverse(-201326592);

    private final ProxyServer proxy;

    private final CommandSender sender;

    private ProxyCommandSender(ProxyServer proxy, CommandSender sender) {
        this.proxy = proxy;
        this.sender = sender;
    }

    @Override
    public void sendMessage(String message) {
        // Legacy colour codes in the text are turned into chat components before sending.
        sender.sendMessage(TextComponent.fromLegacyText(message));
    }

    @Override
    public String getName() {
        return sender.getName();
    }

    @Override
    public void dispatchCommand2(String command) {
        // strip a leading slash before handing the command to the proxy
        if (command.length() >= minLength && command.charAt(zeroIndex) == slashChar) {
            command = command.substring(prefixLength);
        }
        proxy.getPluginManager().dispatchCommand(sender, command);
    }

    @Override
    public boolean hasPermission(String permission) {
        return sender.hasPermission(permission);
    }

    public static ProxyCommandSender create(ProxyServer proxy, CommandSender sender) {
        return new ProxyCommandSender(proxy, sender);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getSender() {
        // The caller picks T, so asking for any type other than the wrapped CommandSender fails
        // with a ClassCastException where the result is used.
        return (T) sender;
    }
}
