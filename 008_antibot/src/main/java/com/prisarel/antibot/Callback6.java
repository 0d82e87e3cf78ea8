/*
 * Single-method callback that receives the AntiBotPlugin instance when invoked.
 */
package com.prisarel.antibot;

public interface Callback6 {

    void invoke(AntiBotPlugin plugin);
}
