/*
 * Exception holding only a message, which is passed unchanged to the captcha protocol
 * QuietException constructor.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.protocol.exception.QuietException;

public class QuietProtocolException extends QuietException {

    public QuietProtocolException(String message) {
        super(message);
    }

}
