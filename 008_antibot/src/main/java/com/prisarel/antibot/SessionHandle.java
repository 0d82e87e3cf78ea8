/*
 * Session contract exposing identity, credentials, prefix, level and open state, plus setters and
 * packet sending; its write default routes text messages out as packets.
 */
package com.prisarel.antibot;

import java.util.UUID;

public interface SessionHandle extends MessageSink5 {
    UUID getUuid();

    String getPassword();

    String getPrefix();

    int getLevel();

    boolean isOpen();

    /**
     * Casts this to ClientSession and sends the text through its sendPacket, so an implementer
     * that is not a ClientSession fails with ClassCastException.
     */
    @Override
    default void write(String message) {
        ((ClientSession) this).sendPacket(message);
    }

    PacketSender7 getProfile();

    void updateState(String password, String prefix, int level, int lives, int cooldown);

    void sendPacket(Object capMessage);

    void submitTask(String displayName);

    void clear();

    void setToken(String token);

    void setPrefix(String prefix);

    void setMessage(String message);

    @Override
    <T> T getData();
}
