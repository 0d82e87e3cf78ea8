/*
 * QuietException subtype whose constructor only passes the message to its superclass.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.protocol.exception.QuietException;

public class QuietProtocolException5 extends QuietException {

    public QuietProtocolException5(String message) {
        super(message);
    }
}
