/*
 * Describes a connected player: name, protocol version, session and address lookups, plus sending
 * packets, messages and plugin messages, connecting elsewhere, kicking and disconnecting. The
 * default sendMessage casts this to BasePlayerConnection and calls dispatchMessage, so every
 * implementer must also be a BasePlayerConnection.
 */
package com.prisarel.antibot;

import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface PlayerConnection extends MessageSink5 {

  String getName2();

  int getProtocolVersion();

  @Override
  <T> T get3();

  void sendPacket(Object packet);

  @Override
  default void sendMessage(String s) {
    ((BasePlayerConnection) this).dispatchMessage(s);
  }

  CompletableFuture<Void> sendMessageAsync(String message);

  void sendPluginMessage(BotPlugin<?> plugin, Mode3 mode, Object subject, byte[] data);

  void connect(String pool, String address, int port, int maxRetries, int retries);

  void kick(String message);

  void disconnect();

  PacketSender7 getUniqueId();

  UUID getSession();

  void setDisplayName(String displayName);

  InetSocketAddress getRemoteAddress();
}
