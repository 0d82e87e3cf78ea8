package com.prisarel.antibot;

/**
 * onConnect and onDisconnect default to no-ops, so implementers must supply only getSessionInfo
 * and handleEvent.
 */
public interface PacketListener {
    default void onConnect() {
    }

    LoginState getSessionInfo();

    default void onDisconnect() {
    }

    void handleEvent(Packet2 packet);
}
