/*
 * Implements PacketEncoder and holds a single private playerName string.
 */
package com.prisarel.antibot;

public class NameHolder implements PacketEncoder {

    private String playerName;
}
