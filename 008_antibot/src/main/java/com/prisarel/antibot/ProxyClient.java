package com.prisarel.antibot;

import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface ProxyClient extends MessageSink5 {
   boolean isOnlineMode();

   InetSocketAddress getAddress4();

   void setUsername(String username);

   int getProtocolVersion();

   @Override
   <T> T get3();

   PacketSender7 getProfile();

   void disconnect();

   void setBrand(String brand);

   /**
    * This casts this to PlayerSender, so only such implementers can call it. It returns the
    * remote IP as text, without the port.
    */
   default String getHostIp() {
      return ((PlayerSender)this).getRemoteAddress().getAddress().getHostAddress();
   }

   CompletableFuture<Void> sendMessageAsync(String message);

   UUID getUniqueId();

   void sendPluginMessage(BotPlugin<?> plugin, Mode3 mode, Object channel, byte[] data);

   String getUsername();

   void sendKickMessage(String reason);

   void sendPacket(Object packet);

   String getBrand();
}
