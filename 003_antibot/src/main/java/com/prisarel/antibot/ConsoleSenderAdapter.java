package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class ConsoleSenderAdapter implements BotLogSink {

    private final Server server;
    private final ConsoleCommandSender sender;

    public static BotLogSink of(Server server, ConsoleCommandSender sender) {
        if (sender == null) return NoopLogSink.instance;
        return new ConsoleSenderAdapter(server, sender);
    }

    @Override
    public String getName() {
        return sender.getName();
    }

    @Override
    public boolean hasPermission(String permission) {
        return sender.hasPermission(permission);
    }

    @Override
    public void sendMessage(String message) {
        sender.sendMessage(message);
    }

    @Override
    public void dispatchCommand(String command) {
        if (command.length() >= 2 && command.charAt(0) == '/') command = command.substring(1);
        if (server.isPrimaryThread()) {
            server.dispatchCommand(sender, command);
        } else {
            final String commandF = command;
            BukkitCompat.runSyncTask(() -> server.dispatchCommand(sender, commandF));
        }
    }

    @Override
    public <T> T getSender() {
        return (T) sender;
    }
}
