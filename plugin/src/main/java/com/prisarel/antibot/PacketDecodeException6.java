/*
 * Netty DecoderException subtype built from a message string alone, with no cause attached.
 */
package com.prisarel.antibot;

import io.netty.handler.codec.DecoderException;

public class PacketDecodeException6 extends DecoderException {

    public PacketDecodeException6(String message) {
        super(message);
    }
}
