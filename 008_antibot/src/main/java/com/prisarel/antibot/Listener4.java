/*
 * A callback that receives the AntiBotPlugin instance when it fires.
 */
package com.prisarel.antibot;

public interface Listener4 {
    public void onEvent(AntiBotPlugin plugin);
}
