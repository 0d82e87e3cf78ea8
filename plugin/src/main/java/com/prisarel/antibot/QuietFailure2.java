/*
 * QuietException subclass that carries only a message.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.protocol.exception.QuietException;

public class QuietFailure2 extends QuietException {

  public QuietFailure2(String msg) {
    super(msg);
  }
}
