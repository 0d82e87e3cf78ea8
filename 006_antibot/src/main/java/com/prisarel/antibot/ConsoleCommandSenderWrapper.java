/*
 * Wraps a Bukkit console sender as a MessageSink. send runs the text as a console command on the
 * primary thread, while sendRaw prints it as a plain message. of falls back to
 * AntiBotMessenger.INSTANCE when no console is given.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ConsoleCommandSenderWrapper implements MessageSink {
    /**
     * Each shift pair evaluates to a plain number: 2 here, 0 for charIndex and 1 for prefixLength.
     * So a text of at least two characters whose first character equals commandPrefixChar loses
     * exactly that one leading character.
     */
    private static int minCommandLength = 65536 >>> 15 | 65536 << -15;
    private static int charIndex = 0 >>> 208 | 0 << ~208 + 1;
    private static int commandPrefixChar = Integer.reverse(-201326592);
    private static int prefixLength = Integer.reverse(Integer.MIN_VALUE);
    private final Server server;
    private final ConsoleCommandSender console;

    @Override
    public <T> T getValue() {
        // This is an unchecked cast, so a T that does not fit ConsoleCommandSender fails only
        // where the caller uses the result.
        return (T) console;
    }

    @Override
    public void sendRaw(String message) {
        console.sendMessage(message);
    }

    @Override
    public void send(String message) {
        if (message.length() >= minCommandLength && message.charAt(charIndex) == commandPrefixChar) {
            message = message.substring(prefixLength);
        }
        if (server.isPrimaryThread()) {
            server.dispatchCommand(console, message);
        } else {
            // The lambda can capture only effectively final locals, and message may have been
            // reassigned above, so a final copy is needed.
            final String finalMessage = message;
            ServerBridge.reversedZero(() -> server.dispatchCommand(console, finalMessage));
        }
    }

    public static MessageSink of(Server server, ConsoleCommandSender console) {
        return console != null
                ? new ConsoleCommandSenderWrapper(server, console)
                : AntiBotMessenger.INSTANCE;
    }

    @Override
    public boolean hasPermission(String permission) {
        return console.hasPermission(permission);
    }

    @Override
    public String getName() {
        return console.getName();
    }
}
