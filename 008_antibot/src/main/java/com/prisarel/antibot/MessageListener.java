/*
 * Listener callback that is handed each message as a plain string.
 */
package com.prisarel.antibot;

public interface MessageListener extends BaseListener {

    void onMessage(String message);

}
