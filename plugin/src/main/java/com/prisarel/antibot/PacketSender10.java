/*
 * Declares one varargs send operation taking a location object and extra arguments.
 */
package com.prisarel.antibot;

public interface PacketSender10 {
   void sendPacket(final Object location, Object... args);
}
