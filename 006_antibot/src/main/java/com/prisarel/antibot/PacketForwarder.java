package com.prisarel.antibot;

/**
 * Default methods forward a DelegatingProxy and an int value to the AntiBotLauncher returned by
 * getDelegate.
 */
public interface PacketForwarder {

    default void sendPacket(DelegatingProxy cf) {
        getDelegate().attach(cf);
    }

    AntiBotLauncher getDelegate();

    default void sendVarInt(int i) {
        this.getDelegate().setBC(i);
    }
}
