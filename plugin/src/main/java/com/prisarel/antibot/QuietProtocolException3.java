/*
 * A QuietException subtype whose constructor only passes its message on to the parent.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.protocol.exception.QuietException;

public class QuietProtocolException3 extends QuietException {
    public QuietProtocolException3(String message) {
        super(message);
    }
}
