/*
 * Models a connected player: identity, address, messaging, kicking, titles and raw data sends. Its
 * default methods assume the implementor is also a PlayerSender and cast this to it, so any other
 * implementor fails with ClassCastException when they are called.
 */
package com.prisarel.antibot;

import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface RemotePlayer extends Connection2 {
   boolean isOnline();

   String getName4();

   UUID getUniqueId();

   InetSocketAddress getAddress2();

   default String getHost() {
      // Yields only the IP text of the remote address, without a port.
      return ((PlayerSender) this).getRemoteAddress().getAddress().getHostAddress();
   }

   @Override
   default void write(String message) {
      ((PlayerSender) this).sendRaw(message);
   }

   void sendRaw(Object data);

   CompletableFuture<Void> sendMessageAsync(String message);

   void kick(String reason);

   void disconnect();

   void send(BotPlugin<?> plugin, Mode3 target, Object buffer, byte[] data);

   @Override
   <T> T get3();

   void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

   ConnectionInfo getConnection();
}
