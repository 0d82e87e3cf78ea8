/*
 * Describes one connected player: protocol version, name, brand, locale, UUID, address, messaging,
 * raw packet handling and disconnect. The address is resolved through findAddress, and the default
 * helpers build on it. Log output goes to the player via sendObject.
 */
package com.prisarel.antibot;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

public interface PlayerSession extends Logger2 {
   PacketSender getConnectionState();

   int getProtocolVersion();

   void setName(String name);

   Optional<String> getOptionalName();

   boolean isOnline();

   @Nullable
   InetSocketAddress findAddress();

   /**
    * Turns a null from findAddress into an IllegalArgumentException whose message ends with this
    * session's toString.
    */
   default InetSocketAddress getAddress2() {
      InetSocketAddress address = this.findAddress();
      if (address == null) {
         throw new IllegalArgumentException(MessageDecoder.reveal("", (byte) 52, 65) + this);
      } else {
         return address;
      }
   }

   /**
    * Throws through getAddress2 when there is no address, rather than returning null.
    */
   default String getHostAddress2() {
      return this.getAddress2().getAddress().getHostAddress();
   }

   void setBrand(String brand);

   String getBrand();

   UUID getUniqueId();

   void setLocale(String locale);

   CompletableFuture<Void> sendMessage2(String message);

   void sendObject(Object packet);

   void handlePacket(AntiBotPlatform<?> inst, ConnectionMode mode, Object channel, byte[] data);

   void sendCommandData(String label, String code, int n1, int n2, int n3);

   void disconnect();

   TaskScheduler getServerInfo();

   void setDisplayName(String displayName);

   /**
    * Logging hands the raw message string to sendObject.
    */
   @Override
   default void log(String message) {
      this.sendObject(message);
   }

   @Override
   <T> T provide();
}
