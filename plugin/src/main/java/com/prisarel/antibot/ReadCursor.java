/*
 * Holds a PacketContext together with an int index as private state.
 */
package com.prisarel.antibot;

public class ReadCursor {
    private PacketContext codec;
    private int index;
}
