/*
 * Adapts a BungeeCord command sender to CommandDispatcher: its name is the prefix, commands run
 * through the proxy's plugin manager as that sender, a permission check decides silencing, and
 * logs go back to it.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;

@RequiredArgsConstructor(staticName = "of")
public class BungeeCommandSender implements CommandDispatcher {
    private static int minLength = Integer.reverse(1073741824);
    private static int firstCharIndex = (0 >>> 177 | 0 << -177) & (-1);
    private static int substringStart;
    private static int firstChar = Integer.reverse(-201326592);
    private final ProxyServer proxy;
    private final CommandSender sender;

    @Override
    public String prefix() {
        return this.sender.getName();
    }

    @Override
    public void dispatch(String command) {
        // Integer.reverse sets minLength to 2 and firstCharIndex to 0, so a command of two or more
        // characters starting with firstChar loses that character (substringStart is 1).
        if (command.length() >= minLength && command.charAt(firstCharIndex) == firstChar) {
            command = command.substring(substringStart);
        }
        this.proxy.getPluginManager().dispatchCommand(this.sender, command);
    }

    @Override
    public boolean isSilenced(String silentPermission) {
        return this.sender.hasPermission(silentPermission);
    }

    @Override
    public void log(String log) {
        this.sender.sendMessage(TextComponent.fromLegacyText(log));
    }

    @Override
    public <T> T provide() {
        // Unchecked cast: the caller picks T, and a type the sender isn't fails with
        // ClassCastException where the caller assigns it.
        return (T) this.sender;
    }

    static {
        substringStart = Integer.reverse(Integer.MIN_VALUE);
    }
}
