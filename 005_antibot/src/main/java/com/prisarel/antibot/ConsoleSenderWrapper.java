/*
 * Adapts a Bukkit console sender to MessageSender. getPrefix, isValid and send2 delegate straight
 * to the wrapped sender. sendMessage instead runs the text as a console command: it runs on the
 * primary thread directly, and from any other thread it is handed to ServerBridge.scheduleTask.
 * Instances are created only through of.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ConsoleSenderWrapper implements MessageSender {
    private static int minLength = Integer.reverse(1073741824);
    private final Server server;
    private static int prefixOffset = 1073741824 >>> 62 | 1073741824 << -62;
    private final ConsoleCommandSender sender;
    private static int prefixIndex = Integer.reverse(0);
    private static int prefixChar = -1140850688 >>> 218 | -1140850688 << -218;

    @Override
    public String getPrefix() {
        return this.sender.getName();
    }

    @Override
    public <T> T supply() {
        // Unchecked cast: a caller that expects any type other than ConsoleCommandSender gets a
        // ClassCastException where it uses the result.
        return (T) this.sender;
    }

    @Override
    public boolean isValid(String permission) {
        return this.sender.hasPermission(permission);
    }

    @Override
    public void sendMessage(String message) {
        Server server = this.server;
        ConsoleCommandSender sender = this.sender;
        // Drop the leading prefix character before dispatching the command
        if (message.length() >= minLength && message.charAt(prefixIndex) == prefixChar) {
            message = message.substring(prefixOffset);
        }
        if (server.isPrimaryThread()) {
            this.server.dispatchCommand(sender, message);
        } else {
            // A fresh local is needed because message may be reassigned above, and the lambda can
            // only capture effectively final variables.
            String copy = message;
            ServerBridge.scheduleTask(() -> server.dispatchCommand(sender, copy));
        }
    }

    public static MessageSender of(Server server, ConsoleCommandSender sender) {
        // A null sender yields ConsoleLogger.INSTANCE instead of a wrapper, so callers never
        // receive null.
        return sender != null ? new ConsoleSenderWrapper(server, sender) : ConsoleLogger.INSTANCE;
    }

    @Override
    public void send2(String message) {
        this.sender.sendMessage(message);
    }
}
