/*
 * PacketEncoder implementation holding one private String field and no methods.
 */
package com.prisarel.antibot;

public class StringPayloadHolder implements PacketEncoder {

    private String s;
}
