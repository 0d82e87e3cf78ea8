package com.prisarel.antibot;

import lombok.Generated;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

public class BukkitCommandSender implements CommandDispatcher {

    private static final char SLASH_CHAR = '/';

    private final Server server;
    private final ConsoleCommandSender consoleSender;

    @Generated
    private BukkitCommandSender(Server server, ConsoleCommandSender consoleSender) {
        this.server = server;
        this.consoleSender = consoleSender;
    }

    @Override
    public void log(String message) {
        consoleSender.sendMessage(message);
    }

    @Override
    public void dispatch(String command) {
        if (command.length() >= 2 && command.charAt(0) == SLASH_CHAR) {
            command = command.substring(1);
        }

        if (server.isPrimaryThread()) {
            server.dispatchCommand(consoleSender, command);
        } else {
            final String s1 = command; // lambda requirements
            BukkitBridge.runSync(() -> server.dispatchCommand(consoleSender, s1));
        }
    }

    @Override
    public String prefix() {
        return consoleSender.getName();
    }

    @Override
    public boolean isSilenced(String permission) {
        return consoleSender.hasPermission(permission);
    }

    @Override
    public <T> T provide() {
        return (T) consoleSender;
    }

    public static CommandDispatcher create(Server server, ConsoleCommandSender consoleSender) {
        return consoleSender != null ? new BukkitCommandSender(server, consoleSender) : StringDecryptor3.INSTANCE;
    }
}
