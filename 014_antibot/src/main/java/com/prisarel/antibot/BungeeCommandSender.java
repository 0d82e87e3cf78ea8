/*
 * Wraps a BungeeCord command sender as a MessageSender: permission, name and text calls go
 * straight to the sender, while command strings run through the proxy's plugin manager as that
 * sender.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;

@RequiredArgsConstructor(staticName = "of")
public class BungeeCommandSender implements MessageSender {

    private final ProxyServer proxy;
    private final CommandSender sender;

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get() {
        // Unchecked cast: a type argument that doesn't match the wrapped sender fails with
        // ClassCastException at the caller.
        return (T) sender;
    }

    @Override
    public boolean isEnabled(String permission) {
        return sender.hasPermission(permission);
    }

    @Override
    public String getName() {
        return sender.getName();
    }

    @Override
    public void log(String message) {
        sender.sendMessage(TextComponent.fromLegacyText(message));
    }

    @Override
    public void sendMessage(String command) {
        // Drops one leading slash, so "/kick x" runs as "kick x"; the length check lets an empty
        // string pass through unchanged.
        if (command.length() >= 1 && command.charAt(0) == '/') {
            command = command.substring(1);
        }

        proxy.getPluginManager().dispatchCommand(sender, command);
    }
}
