/*
 * Empty PacketEncoder implementation that adds no members of its own.
 */
package com.prisarel.antibot;

public class BufferHandler3 implements PacketEncoder {

}
