/*
 * Wraps a Bukkit console sender as a MessageSender: names and permission checks go to it,
 * sendMessage runs the text as a console command, and log only prints it. Instances come only from
 * wrap, which returns NullMessageSender.INSTANCE for a null sender.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class BukkitConsoleSender implements MessageSender {

    /**
     * A two-character minimum leaves a lone "/" untouched, while "/say hi" becomes "say hi".
     */
    private static final int minLength = 2;
    private static final int prefixIndex = 0;
    private static final int prefixChar = '/';
    private static final int prefixLength = 1;

    private final Server server;
    private final ConsoleCommandSender sender;

    @Override
    public String getName() {
        return sender.getName();
    }

    @Override
    public boolean isEnabled(String permission) {
        return sender.hasPermission(permission);
    }

    @Override
    public void sendMessage(String message) {
        // Drop a leading slash before dispatching the command
        if (message.length() >= minLength && message.charAt(prefixIndex) == prefixChar) {
            message = message.substring(prefixLength);
        }

        // On the primary thread the command runs at once; otherwise it is handed to
        // BukkitCompat.runSync instead of being dispatched from the calling thread.
        boolean sync = server.isPrimaryThread();
        if (sync) {
            server.dispatchCommand(sender, message);
        } else {
            // Copied into a local that is never reassigned so the lambda can capture it, since
            // message was reassigned above.
            String command = message;
            BukkitCompat.runSync(() -> server.dispatchCommand(sender, command));
        }
    }

    @Override
    public <T> T getHandle() {
        return (T) sender;
    }

    @Override
    public void log(String message) {
        sender.sendMessage(message);
    }

    public static MessageSender wrap(Server server, ConsoleCommandSender consoleSender) {
        return consoleSender != null ? new BukkitConsoleSender(server, consoleSender) : NullMessageSender.INSTANCE;
    }

}
