/*
 * Adapts the server console sender to StringHandler. Permission checks and messages go straight to
 * the sender, and commands are dispatched as that sender: directly on the primary thread, or
 * scheduled through AsyncSender otherwise.
 */
package com.prisarel.antibot;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

public class ConsoleCommandExecutor implements StringHandler {

    /**
     * Integer.reverse makes prefixLength 2, substringStart 1 and prefixIndex 0, so a command is
     * stripped only when it has at least two characters: "/stop" becomes "stop", while a lone "/"
     * is kept.
     */
    static int prefixLength = Integer.reverse(1073741824);
    static int prefixChar = Integer.reverse(-201326592);
    static int substringStart = Integer.reverse(Integer.MIN_VALUE);
    static int prefixIndex = Integer.reverse(0);
    final Server server;
    final ConsoleCommandSender sender;

    ConsoleCommandExecutor(Server server, ConsoleCommandSender sender) {
        this.server = server;
        this.sender = sender;
    }

    @Override
    public boolean accepts(String permission) {
        return sender.hasPermission(permission);
    }

    @Override
    public void write(String message) {
        sender.sendMessage(message);
    }

    final void dispatchCommand(String command) {
        server.dispatchCommand(sender, command);
    }

    @Override
    public void handle(String command) {
        // strips a leading '/'
        if (command.length() >= prefixLength && command.charAt(prefixIndex) == prefixChar) {
            command = command.substring(substringStart);
        }

        if (server.isPrimaryThread()) {
            server.dispatchCommand(sender, command);
        } else {
            // The copy is needed because command is reassigned above, and a lambda can only
            // capture an effectively final local.
            String asyncCommand = command;
            AsyncSender.schedule(() -> dispatchCommand(asyncCommand));
        }
    }

    public static ConsoleCommandExecutor create(Server server, ConsoleCommandSender sender) {
        return new ConsoleCommandExecutor(server, sender);
    }

    @Override
    public String getName() {
        return sender.getName();
    }

    /**
     * This is an unchecked cast, so asking for a type the sender does not have fails with
     * ClassCastException where the result is used.
     */
    @Override
    public <T> T unwrap() {
        return (T) sender;
    }
}
