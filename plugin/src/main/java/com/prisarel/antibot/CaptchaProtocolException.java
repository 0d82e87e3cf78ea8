/*
 * Signals a captcha protocol error as a QuietException that carries only a message.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.protocol.exception.QuietException;

public class CaptchaProtocolException extends QuietException {
    public CaptchaProtocolException(String message) {
        super(message);
    }
}
