package com.prisarel.antibot;

public interface PacketListener {
   void accept(Packet2 packet);

   default void onOpen() {
   }

   default void onClose() {
   }

   ChannelState getInfo();
}
