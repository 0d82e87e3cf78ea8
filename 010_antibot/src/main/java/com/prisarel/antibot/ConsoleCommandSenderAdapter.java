package com.prisarel.antibot;

import lombok.Generated;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

public class ConsoleCommandSenderAdapter
implements ServerHolder {
    private final Server server;
    private final ConsoleCommandSender sender;
    private static int minPrefixLength;
    private static int prefixCharIndex;
    private static int prefixChar;
    private static int prefixSkip;

    public static ServerHolder create(Server server, ConsoleCommandSender consoleCommandSender) {
        return consoleCommandSender == null ? ConsoleLogger.INSTANCE : new ConsoleCommandSenderAdapter(server, consoleCommandSender);
    }

    @Override
    public boolean isEnabled(String string) {
        return this.sender.hasPermission(string);
    }

    @Override
    public String getPrefix() {
        return this.sender.getName();
    }

    @Override
    public void sendMessage(String string) {
        if (string.length() >= minPrefixLength && string.charAt(prefixCharIndex) == prefixChar) {
            string = string.substring(prefixSkip);
        }
        if (this.server.isPrimaryThread()) {
            this.server.dispatchCommand(this.sender, string);
        } else {
            String string2 = string;
            PlayerRegistry.runOnMainThread(() -> this.server.dispatchCommand(this.sender, string2));
        }
    }

    @Override
    public <T> T provide() {
        return (T)this.sender;
    }

    @Override
    public void log(String string) {
        this.sender.sendMessage(string);
    }

    @Generated
    private ConsoleCommandSenderAdapter(Server server, ConsoleCommandSender consoleCommandSender) {
        this.server = server;
        this.sender = consoleCommandSender;
    }

    static {
        minPrefixLength = Integer.reverse(1073741824);
        prefixCharIndex = Integer.reverse(0);
        prefixChar = 6160384 >>> 209 | 6160384 << -209;
        prefixSkip = (2 >>> 97 | 2 << -97) & ~0;
    }
}
