/*
 * A message recipient that offers permission checks and a display name; its defaults add
 * format-style sending and classify the recipient as PLAYER if it is a BotPlayer, else NON_PLAYER.
 */
package com.prisarel.antibot;

public interface MessageTarget extends ValueProvider {
    boolean hasPermission(String perm);

    void sendMessage4(String message);

    String getDisplayName();

    default void sendMessage3(String message, Object... placeholders) {
        // Placeholders fill String.format specifiers; a mismatch between specifiers and arguments
        // throws IllegalFormatException before anything is sent.
        this.sendMessage4(String.format(message, placeholders));
    }

    default CheckResult getTarget2() {
        return this instanceof BotPlayer ? CheckResult.PLAYER : CheckResult.NON_PLAYER;
    }
}
