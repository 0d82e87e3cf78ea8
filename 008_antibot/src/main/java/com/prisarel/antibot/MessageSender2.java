package com.prisarel.antibot;

/**
 * A message recipient with permission checks, whose default methods assume the implementing object
 * is also a MessageSink5.
 */
public interface MessageSender2 extends Supplier2 {

    boolean isAllowed(String permission);

    default void sendAll(String message, String ... messages) {
        ((MessageSink5) this).write(message);
        for (String msg : messages) {
            ((MessageSink5) this).write(msg);
        }
    }

    /**
     * Anything that is not a PlayerSender counts as BUKKIT.
     */
    default ConnectionType getKind() {
        return this instanceof PlayerSender ? ConnectionType.PROXY : ConnectionType.BUKKIT;
    }

    void sendMessage(String message);

}
