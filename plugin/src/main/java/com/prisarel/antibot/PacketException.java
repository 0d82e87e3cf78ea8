/*
 * Netty DecoderException subtype with no fields or constructors of its own, so only the implicit
 * no-argument constructor exists.
 */
package com.prisarel.antibot;

import io.netty.handler.codec.DecoderException;

public class PacketException extends DecoderException {
}
