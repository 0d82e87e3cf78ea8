/*
 * QuietException subclass whose constructor passes only a message to its parent.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.protocol.exception.QuietException;

public class QuietError extends QuietException {
    public QuietError(String message) {
        super(message);
    }
}
