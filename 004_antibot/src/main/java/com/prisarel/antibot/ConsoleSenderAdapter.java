/*
 * Adapts a Bukkit console sender to the LogSink interface. Names, permission checks and messages
 * go straight to the sender, while print runs text as a server command on the primary server
 * thread. Instances come only from wrap, because the Lombok-generated constructor is private, and
 * wrap falls back to StringTable.instance when the sender is null.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class ConsoleSenderAdapter implements LogSink {

    private final Server server;
    private final ConsoleCommandSender sender;

    /**
     * These bounds drive the slash stripping in print; they are mutable statics, so a change
     * affects every adapter.
     */
    private static int minLength = 2;
    private static int nameStart = 0;
    private static int prefixLength = 1;
    private static int slashChar = '/';

    @Override
    public String getName() {
        return sender.getName();
    }

    /**
     * A null sender yields the shared StringTable.instance rather than an adapter, so callers
     * never get an adapter holding a null sender.
     */
    public static LogSink wrap(Server server, ConsoleCommandSender sender) {
        return sender != null ? new ConsoleSenderAdapter(server, sender) : StringTable.instance;
    }

    @Override
    public boolean isEnabled(String permission) {
        return sender.hasPermission(permission);
    }

    @Override
    public void log(String msg) {
        sender.sendMessage(msg);
    }

    // Drops a leading slash, then dispatches the command on the primary thread
    @Override
    public void print(String command) {
        // The length check keeps a lone "/" unchanged, while "/say hi" becomes "say hi".
        if (command.length() >= minLength && command.charAt(nameStart) == slashChar) {
            command = command.substring(prefixLength);
        }
        boolean syncThisThread = server.isPrimaryThread();
        if (syncThisThread) {
            server.dispatchCommand(sender, command);
        } else {
            // The lambda needs an effectively final copy because command may have been reassigned
            // above.
            String cmd = command;
            // Off the primary thread the dispatch is handed to AntiBotCore.runSync, so the command
            // runs later rather than before print returns.
            AntiBotCore.runSync(() -> server.dispatchCommand(sender, cmd));
        }
    }

    /**
     * The cast is unchecked, so asking for any T other than the console sender's type fails with
     * ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T isEnabled2() {
        return (T) sender;
    }
}
