/*
 * Packet sender holding a BungeePlayer reference and two static counters, both zero after class
 * load because reversing the bits of zero gives zero.
 */
package com.prisarel.antibot;

class SessionRegistry implements PacketSender7 {

    BungeePlayer sessions;
    private static int sequence;
    private static int secondarySequence;

    static {
        SessionRegistry.sequence = Integer.reverse(0);
        SessionRegistry.secondarySequence = Integer.reverse(0);
    }
}
