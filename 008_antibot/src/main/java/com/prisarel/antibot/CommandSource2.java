/*
 * Command sender contract covering permission checks, a name, a player-or-console type and message
 * delivery.
 */
package com.prisarel.antibot;

public interface CommandSource2 extends Supplier2 {

    boolean isAllowed(String permission);

    default void sendMessages(String message, String... messages) {
        ((MessageReceiver) this).write(message);
        for (String m : messages) {
            ((MessageReceiver) this).write(m);
        }
    }

    String getName();

    /**
     * Anything that is not a PlayerSender is classed as console.
     */
    default ConnectionType getType() {
        return this instanceof PlayerSender ? ConnectionType.PLAYER : ConnectionType.CONSOLE;
    }
}
