/*
 * Declares PacketEncoder and keeps one private float field, adding no methods.
 */
package com.prisarel.antibot;

public class FloatHolder implements PacketEncoder {

    private float value;
}
