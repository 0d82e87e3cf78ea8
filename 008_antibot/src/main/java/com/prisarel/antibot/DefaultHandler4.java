/*
 * Adds no members, so it uses StringPacketFactory's inherited behaviour unchanged.
 */
package com.prisarel.antibot;

public class DefaultHandler4 implements StringPacketFactory{
}
