/*
 * A Netty DecoderException that carries only a message and is raised when decoding fails.
 */
package com.prisarel.antibot;

import io.netty.handler.codec.DecoderException;

public class DecodeFailureException extends DecoderException {

  public DecodeFailureException(final String error) {
    super(error);
  }
}
