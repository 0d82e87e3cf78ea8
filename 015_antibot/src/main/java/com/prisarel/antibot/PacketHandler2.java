/*
 * Contract for a callback that acts on a supplied ProxyConfig through its single method.
 */
package com.prisarel.antibot;

public interface PacketHandler2 {

    void handle( ProxyConfig config );
}
