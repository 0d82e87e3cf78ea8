/*
 * Default methods forward an index or a DelegatingWrapper to the AntiBotBootstrap from getOutput,
 * so implementers supply only getOutput.
 */
package com.prisarel.antibot;

public interface PacketSink {
    AntiBotBootstrap getOutput();

    default void sendId(int id) {
        getOutput().setIndex(id);
    }

    default void sendPacket(DelegatingWrapper channelInit) {
        getOutput().setBootstrapHandler(channelInit);
    }
}
