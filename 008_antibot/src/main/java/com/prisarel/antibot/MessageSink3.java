package com.prisarel.antibot;

public interface MessageSink3 extends Supplier2 {
    boolean isAccepted(String value);

    default void sendLines(String first, String ... lines) {
        ((Connection2)this).write(first);
        String[] remaining = lines;
        int length = remaining.length;
        int index = 0;
        while (index < length) {
            String line = remaining[index];
            ((Connection2)this).write(line);
            ++index;
        }
    }
    default ConnectionType getPlatform() {
        return this instanceof PlayerSender ? ConnectionType.PLAYER : ConnectionType.CONSOLE;
    }
    void sendMessage(String message);
}
