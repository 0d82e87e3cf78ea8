package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class ConsoleSender implements PluginConfig {

    public static PluginConfig of(Server server, ConsoleCommandSender sender) {
        return sender != null ? new ConsoleSender(server, sender) : EncryptedStrings2.INSTANCE;
    }

    private final Server server;
    private final ConsoleCommandSender sender;

    @Override
    public <T> T getSender() {
        return (T) sender;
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
        // Drop a leading slash before dispatching
        if (command.length() >= 2 && command.charAt(0) == '/') {
            command = command.substring(1);
        }

        if (server.isPrimaryThread()) {
            server.dispatchCommand(sender, command);
        } else {
            String finalCommand = command;
            BukkitUtils.dispatchRunnableAsync(() -> server.dispatchCommand(sender, finalCommand));
        }
    }
}
