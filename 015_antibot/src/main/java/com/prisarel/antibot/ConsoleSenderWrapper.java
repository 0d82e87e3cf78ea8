package com.prisarel.antibot;

import lombok.Generated;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

public class ConsoleSenderWrapper implements PluginSettings {

    private static int firstIndex = (0 >>> 14 | 0 << -14) & ~0;
    private static int minLength = (Integer.MIN_VALUE >>> 190 | Integer.MIN_VALUE << -190) & ~0;
    private static int prefixChar = (1540096 >>> 15 | 1540096 << ~15 + 1) & ~0;
    private static int prefixLength = Integer.reverse(Integer.MIN_VALUE);

    private final ConsoleCommandSender sender;
    private final Server server;

    @Override
    public boolean isKnown(String permission) {
        return sender.hasPermission(permission);
    }

    @Override
    public <T> T resolve() {
        return (T) sender;
    }

    @Override
    public void handle(String cmd) {
        // Strip a leading command prefix before dispatching
        if (cmd.length() >= minLength && cmd.charAt(firstIndex) == prefixChar) {
            cmd = cmd.substring(prefixLength);
        }

        if (server.isPrimaryThread()) {
            server.dispatchCommand(sender, cmd);
        } else {
            final String cmd0 = cmd;
            PlayerHelper.runAsync(() -> server.dispatchCommand(sender, cmd0));
        }
    }

    @Override
    public String getName() {
        return sender.getName();
    }

    @Override
    public void log(String message) {
        sender.sendMessage(message);
    }

    public static PluginSettings create(Server server, ConsoleCommandSender sender) {
        return sender != null ? new ConsoleSenderWrapper(server, sender) : StringCrypto.INSTANCE;
    }

    @Generated
    private ConsoleSenderWrapper(Server server, ConsoleCommandSender sender) {
        this.server = server;
        this.sender = sender;
    }
}
