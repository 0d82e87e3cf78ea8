/*
 * Sender that can log plain or String.format-style text; its level is PRIMARY only when it is also
 * a PlatformPlayer, otherwise SECONDARY.
 */
package com.prisarel.antibot;

public interface Messenger2 extends ValueProvider {

    default MessengerLevel getLevel() {
        return this instanceof PlatformPlayer ? MessengerLevel.PRIMARY : MessengerLevel.SECONDARY;
    }

    String getName();

    boolean isKnown(String text);

    default void log(String text, Object... args) {
        log(String.format(text, args));
    }

    void log(String text);
}
