/*
 * A Netty DecoderException subtype that is built from a message string alone.
 */
package com.prisarel.antibot;

import io.netty.handler.codec.DecoderException;

public class PacketDecodeException extends DecoderException {

  public PacketDecodeException(String message) {
    super(message);
  }
}
