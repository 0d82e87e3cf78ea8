/*
 * Lets an implementer forward a boot delay and a component holder to the AntiBotBootstrap returned
 * by getBridge.
 */
package com.prisarel.antibot;

public interface PacketWriter {

    AntiBotBootstrap getBridge();

    default void writeInt(int n) {
        // Despite its name, this sets the bridge's boot delay rather than writing anything.
        this.getBridge().setBootDelay(n);
    }

    default void setComponent(ComponentHolder componentHolder) {
        this.getBridge().setComponent(componentHolder);
    }
}
