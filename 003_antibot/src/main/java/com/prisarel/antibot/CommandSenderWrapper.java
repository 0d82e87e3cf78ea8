/*
 * Adapts a proxy command sender to the plugin's own sender interface, keeping the proxy so
 * commands can be dispatched back through its plugin manager. Messages are turned into components
 * with TextComponent.fromLegacyText, so legacy colour codes in the text are rendered rather than
 * shown raw.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class CommandSenderWrapper implements SenderFacade {

    private final ProxyServer proxy;
    private final CommandSender sender;

    public static CommandSenderWrapper of(ProxyServer proxy, CommandSender sender) {
        return new CommandSenderWrapper(proxy, sender);
    }

    @Override
    public String getName() {
        return sender.getName();
    }

    @Override
    public void sendMessage(String message) {
        sender.sendMessage(TextComponent.fromLegacyText(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return sender.hasPermission(permission);
    }

    /**
     * The cast is unchecked, so a wrong type chosen by the caller fails with ClassCastException
     * only where the caller uses the result.
     */
    @Override
    public <T> T getSender() {
        return (T) sender;
    }

    @Override
    public void dispatchCommand2(String command) {
        // Drop the leading command prefix before dispatching.
        if (command.length() >= minLength && command.charAt(zeroIndex) == prefixChar) {
            command = command.substring(prefixLength);
        }
        proxy.getPluginManager().dispatchCommand(sender, command);
    }

    /**
     * These fields are static but not final, and they are initialised in textual order during
     * class loading, before any instance can call dispatchCommand2.
     */
    private static int minLength = 0x00008000 >>> 0x000000ae | 0x00008000 << ~0x000000ae + 0x1;

    private static int zeroIndex = Integer.reverse(0x000000000);

    private static int prefixChar = 0x00001780 >>> 0x000000e7 | 0x00001780 << ~0x000000e7 + 0x1;

    private static int prefixLength = 0x00400000 >>> 0x00000036 | 0x00400000 << ~0x00000036 + 0x1;
}
