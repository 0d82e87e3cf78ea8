/*
 * Declares sendPacket, taking a source object and varargs buffer objects.
 */
package com.prisarel.antibot;

public interface PacketSender5 {
   void sendPacket(Object source, Object... buffer);
}
