/*
 * Netty DecoderException that carries only a message.
 */
package com.prisarel.antibot;

import io.netty.handler.codec.DecoderException;

public class DecoderFailure2 extends DecoderException {

  public DecoderFailure2(String message) {
    super(message);
  }
}
