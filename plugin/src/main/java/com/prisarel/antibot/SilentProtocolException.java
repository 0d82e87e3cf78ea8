/*
 * QuietException subtype whose only constructor passes its message to the superclass.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.protocol.exception.QuietException;

public class SilentProtocolException extends QuietException {
    public SilentProtocolException(String message) {
        super(message);
    }
}
