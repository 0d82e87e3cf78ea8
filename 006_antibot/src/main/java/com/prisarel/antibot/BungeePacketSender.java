/*
 * Sends packets to one proxied player through BungeeCord's unsafe() send path, the main packet
 * first and then each extra in order, all cast to DefinedPacket.
 */
package com.prisarel.antibot;

import net.md_5.bungee.protocol.DefinedPacket;

class BungeePacketSender implements PacketSender {
   final BungeeProxiedPlayer client;
   /**
    * Evaluates to 0, so the loop covers every extra packet.
    */
   private static int startIndex = 0 >>> 180 | 0 << ~180 + 1;

   @Override
   public void sendPacket(Object packet, Object... extraPackets) {
      // A disconnected player gets nothing: the packet and all extras are dropped without error.
      if (this.client.player.isConnected()) {
         this.client.player.unsafe().sendPacket((DefinedPacket)packet);
         Object[] packets = extraPackets;
         int length = packets.length;

         for(int index = startIndex; index < length; ++index) {
            Object extra = packets[index];
            this.client.player.unsafe().sendPacket((DefinedPacket)extra);
         }
      }

   }

   BungeePacketSender(BungeeProxiedPlayer client) {
      this.client = client;
   }
}
