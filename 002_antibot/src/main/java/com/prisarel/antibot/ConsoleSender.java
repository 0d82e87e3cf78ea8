/*
 * Wraps a console command sender as a ChatSender. Text given to sendMessage2 runs as a console
 * command, and permission checks, the display name and plain messages go straight to the wrapped
 * sender. The constructor is private, so create is the only way to build one.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class ConsoleSender implements ChatSender {

    private static int minLength = 65536 >>> 111 | 65536 << ~111 + 1;
    private static int prefixIndex = Integer.reverse(0);

    /**
     * With a null sender this returns the shared StringDecryptor instance, so a ConsoleSender
     * never holds a null sender.
     */
    public static ChatSender create(Server server, ConsoleCommandSender sender) {
        return sender != null ? new ConsoleSender(server, sender) : StringDecryptor.INSTANCE;
    }

    private final Server server;
    private final ConsoleCommandSender sender;

    private static int prefixChar = 394264576 >>> 119 | 394264576 << ~119 + 1;
    private static int prefixLength = (4 >>> 2 | 4 << ~2 + 1) & ~0;

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get2() {
        // Unchecked cast: the caller's target type must accept a ConsoleCommandSender, or a
        // ClassCastException is thrown at the caller's assignment.
        return (T) sender;
    }

    @Override
    public void sendMessage2(String message) {
        // drop a leading '/' before dispatching
        if (message.length() >= minLength && message.charAt(prefixIndex) == prefixChar) {
            message = message.substring(prefixLength);
        }

        // Commands are dispatched only on the primary thread; from any other thread the dispatch
        // is queued through BukkitCompat.runSync, and this method returns before the command runs.
        if (server.isPrimaryThread()) {
            server.dispatchCommand(sender, message);
        } else {
            // The lambda needs an effectively final copy because message may be reassigned above.
            final String finalMessage = message;
            BukkitCompat.runSync(() -> server.dispatchCommand(sender, finalMessage));
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        return sender.hasPermission(permission);
    }

    @Override
    public String getDisplayName() {
        return sender.getName();
    }

    @Override
    public void sendMessage4(String message) {
        sender.sendMessage(message);
    }
}
