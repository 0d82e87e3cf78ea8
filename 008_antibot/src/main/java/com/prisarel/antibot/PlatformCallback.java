/*
 * Single-method callback that receives the AntiBotPlugin instance.
 */
package com.prisarel.antibot;

public interface PlatformCallback {
    void accept(AntiBotPlugin plugin);
}
