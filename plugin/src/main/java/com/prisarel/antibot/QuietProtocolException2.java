/*
 * QuietException subtype built from a message string alone, which is passed straight to the
 * parent.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.protocol.exception.QuietException;

public class QuietProtocolException2 extends QuietException {

    public QuietProtocolException2(String message) {
        super(message);
    }
}
