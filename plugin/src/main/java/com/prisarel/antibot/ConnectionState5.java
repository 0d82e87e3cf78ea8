/*
 * Implements PacketEncoder and adds no methods; its only state is a private int index.
 */
package com.prisarel.antibot;

public class ConnectionState5
implements PacketEncoder {
   private int index;
}
