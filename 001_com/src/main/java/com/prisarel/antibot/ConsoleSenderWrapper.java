/*
 * Adapts a Bukkit console sender to the AntiBotConfig interface, forwarding its name, message
 * output, permission checks and command dispatch to the wrapped sender; wrap returns the shared
 * ConstantDecryptor.INSTANCE instead of a wrapper when the sender is null.
 */
package com.prisarel.antibot;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

public class ConsoleSenderWrapper implements AntiBotConfig {

    private final Server server;
    private final ConsoleCommandSender sender;

    private ConsoleSenderWrapper(Server server, ConsoleCommandSender sender) {
        this.server = server;
        this.sender = sender;
    }

    @Override
    public String getLabel() {
        return sender.getName();
    }

    @Override
    public void writeLine(String line) {
        sender.sendMessage(line);
    }

    @Override
    public void dispatchCommand(String command) {
        // A leading slash is dropped only when at least one character follows it, so "/ban x"
        // becomes "ban x" while a lone "/" is dispatched unchanged.
        if (command.length() >= 2 && command.charAt(0) == '/') {
            command = command.substring(1);
        }

        // run on the main thread
        if (server.isPrimaryThread()) {
            server.dispatchCommand(sender, command);
        } else {
            // The parameter was reassigned above, so the lambda needs this effectively final copy;
            // off the primary thread the dispatch is deferred through
            // PlayerRegistry.scheduleRunnable rather than run here.
            String finalCommand = command;
            PlayerRegistry.scheduleRunnable(() -> server.dispatchCommand(sender, finalCommand));
        }
    }

    @Override
    public <T> T getHandle() {
        // Unchecked cast: asking for a type other than the console sender's class fails with
        // ClassCastException at the caller's assignment, not here.
        return (T) sender;
    }

    public static AntiBotConfig wrap(Server server, ConsoleCommandSender sender) {
        return sender != null ? new ConsoleSenderWrapper(server, sender) : ConstantDecryptor.INSTANCE;
    }

    @Override
    public boolean accepts(String permission) {
        return sender.hasPermission(permission);
    }
}
