/*
 * Something that can receive text messages and be checked for permissions.
 */
package com.prisarel.antibot;

public interface MessageSender
extends BaseSender {
    public String getName();

    public void sendRaw(String message);

    /**
     * The message is a String.format pattern, so a literal percent sign must be written as %%.
     */
    default public void sendFormatted(String message, Object ... args) {
        this.sendRaw(String.format(message, args));
    }

    default public MessageType getType() {
        // The type depends only on whether the implementation is a PlayerHandle.
        return this instanceof PlayerHandle ? MessageType.PLAYER : MessageType.NON_PLAYER;
    }

    public boolean hasPermission(String permission);
}
