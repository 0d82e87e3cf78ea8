/*
 * Callback type whose single method receives the plugin instance.
 */
package com.prisarel.antibot;

public interface EventListener {

    void handle(AntiBotPlugin d);
}
