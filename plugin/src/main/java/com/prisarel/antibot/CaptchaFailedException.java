/*
 * QuietException subtype for a failed captcha, carrying only a message.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.protocol.exception.QuietException;

public class CaptchaFailedException extends QuietException {

    public CaptchaFailedException(String message) {
        super(message);
    }
}
