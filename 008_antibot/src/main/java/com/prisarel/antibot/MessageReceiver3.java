package com.prisarel.antibot;

public interface MessageReceiver3 extends Supplier2 {

    String getPrefix();

    boolean isAllowed(String msg);

    void sendLine(String msg);

    default void sendLines(String first, String... msgs) {
        ((DefaultMessageReceiver) this).sendLine(first);
        for (String msg : msgs) ((DefaultMessageReceiver) this).sendLine(msg);
    }
}
