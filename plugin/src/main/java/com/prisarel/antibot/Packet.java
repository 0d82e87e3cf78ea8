/*
 * PacketEncoder implementation holding a private byte flag and float ratio, without methods.
 */
package com.prisarel.antibot;

public class Packet implements PacketEncoder {

    private byte flag;
    private float ratio;
}
