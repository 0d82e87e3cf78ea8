/*
 * Exception that passes its message straight to QuietException and adds no state of its own.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.protocol.exception.QuietException;

public class QuietBotException extends QuietException {

    public QuietBotException(String message) {
        super(message);
    }
}
