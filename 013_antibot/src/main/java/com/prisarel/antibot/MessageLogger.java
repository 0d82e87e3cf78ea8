package com.prisarel.antibot;

public interface MessageLogger extends ProxyContract {

    boolean isBlocked(String message);

    void send2(String message);

    /**
     * Formats the message with {@link String#format} and passes it to {@link #send2(String)}.
     *
     * @param format the format string
     * @param args   the arguments referenced by the format specifiers
     */
    default void sendFormatted(String format, Object... args) {
        // A format string that does not match args throws IllegalFormatException before send2 is
        // called.
        send2(String.format(format, args));
    }

    /**
     * Returns the level for this destination, depending on whether it is a {@link PlayerConnection}.
     *
     * @return the message level
     */
    default MessageLevel getLevel() {
        // Any implementation that is also a PlayerConnection reports PLAYER.
        return this instanceof PlayerConnection ? MessageLevel.PLAYER : MessageLevel.CONSOLE;
    }

    String getName();
}
