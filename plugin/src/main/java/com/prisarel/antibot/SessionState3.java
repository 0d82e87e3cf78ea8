/*
 * PacketEncoder implementation holding only a private activeFrames counter.
 */
package com.prisarel.antibot;

public class SessionState3 implements PacketEncoder {
    private int activeFrames;
}
