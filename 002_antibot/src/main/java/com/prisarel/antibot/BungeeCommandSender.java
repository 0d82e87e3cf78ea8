/*
 * Adapts a BungeeCord CommandSender to ChatSender and is created through the Lombok-generated
 * static of(proxy, sender). Permission checks, the name and the text output go straight to the
 * wrapped sender, while sendMessage2 runs the text as a proxy command for that sender.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;

@RequiredArgsConstructor(staticName = "of")
public class BungeeCommandSender implements ChatSender {

    private final ProxyServer proxy;
    private final CommandSender sender;

    @Override
    public boolean hasPermission(String permission) {
        return sender.hasPermission(permission);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get2() {
        return (T) sender;
    }

    @Override
    public void sendMessage2(String msg) {
        // strip the leading slash before dispatching as a command
        if (msg.length() >= 2 && msg.charAt(0) == '/') msg = msg.substring(1);
        proxy.getPluginManager().dispatchCommand(sender, msg);
    }

    @Override
    public String getDisplayName() {
        return sender.getName();
    }

    @Override
    public void sendMessage4(String line) {
        // Legacy colour-coded text is converted into chat components before it is sent.
        sender.sendMessage(TextComponent.fromLegacyText(line));
    }
}
