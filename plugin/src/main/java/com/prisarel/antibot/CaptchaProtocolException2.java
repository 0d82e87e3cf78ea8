/*
 * A QuietException subtype that carries only a message string.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.protocol.exception.QuietException;

public class CaptchaProtocolException2 extends QuietException {

    public CaptchaProtocolException2(String s) {
        super(s);
    }
}
