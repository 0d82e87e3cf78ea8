package com.prisarel.antibot;

/**
 * Interface for listening to packets.
 */
public interface PacketListener {

    ChannelType getAddress();

    /**
     * Hook with an empty default implementation.
     */
    default void onStart() {}

    /**
     * Called with a packet to process.
     *
     * @param packet The packet being processed.
     */
    void onPacket(Packet3 packet);

    /**
     * Hook with an empty default implementation.
     */
    default void onStop() {}
}
