/*
 * A QuietException subtype with only a no-argument constructor, so it carries no message.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.protocol.exception.QuietException;

public class QuietProtocolException4 extends QuietException {

    public QuietProtocolException4() {
    }

}
