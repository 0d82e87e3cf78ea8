/*
 * Adapts a Bukkit console command sender to CommandSender3, forwarding the name, messages and
 * permission checks to it and running commands through the server. Instances come only from
 * create. setValue may strip characters from the front of a command, then dispatches it directly
 * on the primary thread or hands it to ServerCompat.dispatchWhenFlagB from any other thread.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ConsoleSenderWrapper implements CommandSender3 {

    private final Server server;
    private final ConsoleCommandSender sender;

    @Override
    public <T> T load() {
        //noinspection unchecked
        return (T) sender;
    }

    // Character of a leading slash
    private static int slashChar;
    // Minimum command length for the slash to be stripped
    private static int minCommandLength = Integer.reverse(1073741824);
    // Number of characters stripped from the front
    private static int slashLength;
    // Position of the leading slash
    private static int slashIndex = (0 >>> 100 | 0 << -100) & ~0;

    /**
     * A null console sender yields the shared StringCipher.INSTANCE instead of a wrapper.
     */
    public static CommandSender3 create(Server server, ConsoleCommandSender consoleCommandSender) {
        return consoleCommandSender != null ? new ConsoleSenderWrapper(server, consoleCommandSender) : StringCipher.INSTANCE;
    }

    @Override
    public String getName() {
        return this.sender.getName();
    }

    @Override
    public void print(String message) {
        this.sender.sendMessage(message);
    }

    @Override
    public boolean isDisabled(String permission) {
        return this.sender.hasPermission(permission);
    }

    @Override
    public void setValue(String command) {
        // Text is dropped from the front only when the command is at least minCommandLength long
        // and has slashChar at slashIndex. The length test runs first, so a short command never
        // reaches charAt.
        if (command.length() >= minCommandLength && command.charAt(slashIndex) == slashChar) {
            command = command.substring(slashLength);
        }

        if (this.server.isPrimaryThread()) {
            this.server.dispatchCommand(this.sender, command);
        } else {
            // The lambda needs an effectively final copy, because command may have been reassigned
            // above.
            String finalCommand = command;
            ServerCompat.dispatchWhenFlagB(() -> this.server.dispatchCommand(this.sender, finalCommand));
        }
    }

    static {
        slashChar = 788529152 >>> 56 | 788529152 << ~56 + 1;
        slashLength = Integer.reverse(Integer.MIN_VALUE);
    }
}
