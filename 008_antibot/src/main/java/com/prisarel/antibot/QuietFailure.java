/*
 * A concrete subclass of QuietException that adds no fields or methods.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.protocol.exception.QuietException;

public class QuietFailure extends QuietException {

}
