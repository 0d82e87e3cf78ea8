/*
 * Declares no members of its own, so it uses only ByteWriter's default behaviour.
 */
package com.prisarel.antibot;

public class NullPacketCodec2 implements ByteWriter {
}
