/*
 * Message sink with a validity test and a prefix; getKind reports SESSION only for AntiBotSession
 * instances, and sendFormatted runs String.format before send2.
 */
package com.prisarel.antibot;

public interface Messenger2 extends ValueSupplier {

    boolean isValid(String message);

    default MessengerKind getKind() {
        return this instanceof AntiBotSession
                ? MessengerKind.SESSION
                : MessengerKind.OTHER;
    }

    String getPrefix();

    default void sendFormatted(String s, Object ... arguments) {
        this.send2(String.format(s, arguments));
    }

    void send2(String message);
}
