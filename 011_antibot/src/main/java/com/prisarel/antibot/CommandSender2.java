package com.prisarel.antibot;

public interface CommandSender2 extends CommandSender {

    void sendRaw(String message);

    default SenderType getType() {
        return this instanceof BotConnection ? SenderType.BOT : SenderType.CONSOLE;
    }

    default void sendFormatted(String format, Object... args) {
        sendRaw(String.format(format, args));
    }

    String getName();

    boolean hasPermission(String permission);
}
