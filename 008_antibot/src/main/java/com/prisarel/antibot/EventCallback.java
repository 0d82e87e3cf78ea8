/*
 * A single-method callback that receives the AntiBotPlugin instance.
 */
package com.prisarel.antibot;

public interface EventCallback {

    void handle(AntiBotPlugin callbackResult);
}
