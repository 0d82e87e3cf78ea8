/*
 * QuietException subclass created only through a no-argument constructor.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.protocol.exception.QuietException;

public class QuietCaptchaException extends QuietException {

    public QuietCaptchaException() {}
}
