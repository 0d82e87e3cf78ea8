/*
 * A single-method callback that receives the AntiBotPlugin instance to act on.
 */
package com.prisarel.antibot;

public interface Callback {
    void handle(AntiBotPlugin plugin);
}
