/*
 * An implementation of StringPacketFactory that adds no fields or methods.
 */
package com.prisarel.antibot;

public class NoopSerializer implements StringPacketFactory {

    public NoopSerializer() {
    }

}
