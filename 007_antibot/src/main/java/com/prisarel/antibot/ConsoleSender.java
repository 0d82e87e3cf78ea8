/*
 * Adapts a Bukkit console sender to BotCheckHandler. create returns DummySender.INSTANCE for a
 * null sender, and otherwise a wrapper that forwards permission, name and message calls.
 * dispatchCommand strips a matching leading prefix, then runs the command directly on the primary
 * thread, or hands it to AntiBotUtil.dispatchRunnableAsync when called from another thread.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ConsoleSender implements BotCheckHandler {

    private final Server server;
    private final ConsoleCommandSender sender;

    public static BotCheckHandler create(Server server, ConsoleCommandSender sender) {
        return sender != null ? new ConsoleSender(server, sender) : DummySender.INSTANCE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getSender() {
        // Unchecked cast: the caller's T must be ConsoleCommandSender or a supertype, or the
        // caller's assignment throws ClassCastException.
        return (T) this.sender;
    }

    @Override
    public boolean hasPermission(String permission) {
        return this.sender.hasPermission(permission);
    }

    @Override
    public String getName() {
        return this.sender.getName();
    }

    @Override
    public void sendMessage(String message) {
        this.sender.sendMessage(message);
    }

    /**
     * Inputs to the prefix check in dispatchCommand: minimum command length, index of the checked
     * char, number of chars removed, and the char compared.
     */
    private static int minLength = (524288 >>> 18 | 524288 << -18) & ~0;
    private static int prefixIndex = (0 >>> 99 | 0 << -99) & ~0;
    private static int prefixLength = (2097152 >>> 21 | 2097152 << ~21 + 1) & ~0;
    private static int slashChar = Integer.reverse(-201326592);
    @Override
    public void dispatchCommand(String command) {
        // The length test runs first so charAt cannot go past the end of a short command, provided
        // minLength exceeds prefixIndex.
        if (command.length() >= minLength && command.charAt(prefixIndex) == slashChar) {
            command = command.substring(prefixLength);
        }
        if (this.server.isPrimaryThread()) {
            this.server.dispatchCommand(this.sender, command);
        } else {
            // The lambda needs an effectively final copy because command may have been reassigned
            // above.
            final String finalCommand = command;
            AntiBotUtil.dispatchRunnableAsync(() -> this.server.dispatchCommand(this.sender, finalCommand));
        }
    }
}
