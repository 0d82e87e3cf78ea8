/*
 * PacketEncoder implementation holding one private boolean flag and no methods.
 */
package com.prisarel.antibot;

public class PacketFlagHolder implements PacketEncoder {

    private boolean check;
}
