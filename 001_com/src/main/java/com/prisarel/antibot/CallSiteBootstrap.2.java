/*
 * Reads one packet body from a Netty buffer into a packet object chosen by type, version and id,
 * and rejects input that fails to parse or is not read to the end. Each error message joins text
 * pieces, built from the static key and seed fields, with the packet id in hex, the remaining byte
 * count, the type and the version.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.protocol.exception.MalformedPacketException;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;

public class CallSiteBootstrap {
    /**
     * Keys and seeds passed to the decodeMessagePart methods: parts 0 to 3 build the parse-failure
     * message and parts 4 to 7 build the trailing-bytes message.
     */
    private static int messagePart2KeyA;
    private static long messagePart7Seed;
    private static int messagePart6Key;
    private static int messagePart0KeyB;
    private static long messagePart2Seed;
    private static int siteState = (64 >>> 38 | 64 << -38) & ~0;
    private static int messagePart3KeyA;
    private static long messagePart4SeedB;
    private static int messagePart3KeyB;
    private static long messagePart4SeedA;
    private static long messagePart5Seed;
    private static int messagePart5Key;
    private static int messagePart1KeyA;
    private static int messagePart7Key;
    private static int messagePart4Key;
    private static int messagePart0KeyA;
    private static int messagePart2KeyB;
    private static long messagePart1Seed;
    private static int messagePart1KeyB;
    private static long messagePart6Seed;
    private static long messagePart0Seed;
    private static long messagePart3Seed;

    // Decodes a packet and fails if it is malformed or leaves unread bytes behind.
    @CheckReturnValue
    @Nullable
    public PacketWriter decodeExact(ByteBuf buf, PacketType packetType, ProtocolVersion version, int packetId) {
        try {
            PacketWriter packet = createPacket(packetType, version, packetId);
            if (packet == null) {
                return null;
            }

            try {
                packet.write(buf, version);
            } catch (IndexOutOfBoundsException | DecoderException e) {
                // Moves the reader back to its last mark before the message is built, so the byte
                // count it reports starts from that mark and not from where the failed read
                // stopped.
                buf.resetReaderIndex();
                throw new MalformedPacketException(decodeMessagePart0(messagePart0KeyA & messagePart0KeyB, messagePart0Seed) + Integer.toHexString(packetId) + decodeMessagePart1(messagePart1KeyA & messagePart1KeyB, messagePart1Seed) + buf.readableBytes() + decodeMessagePart2(messagePart2KeyA & messagePart2KeyB, messagePart2Seed) + packetType + decodeMessagePart3(messagePart3KeyA & messagePart3KeyB, messagePart3Seed) + version);
            }

            // A read that succeeds but leaves bytes unread still fails; for example, 8 of 10 bytes
            // read reports 2.
            if (buf.readableBytes() > 0) {
                throw new MalformedPacketException(decodeMessagePart4(messagePart4Key, messagePart4SeedA ^ messagePart4SeedB) + Integer.toHexString(packetId) + decodeMessagePart5(messagePart5Key, messagePart5Seed) + buf.readableBytes() + decodeMessagePart6(messagePart6Key, messagePart6Seed) + packetType + decodeMessagePart7(messagePart7Key, messagePart7Seed) + version);
            }

            return packet;
        } catch (Throwable thrown) {
            // Every throwable, including the MalformedPacketException thrown above, goes to
            // rethrow; the throw keyword tells the compiler the method ends here.
            throw rethrow(thrown);
        }
    }


}
