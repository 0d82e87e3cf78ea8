/*
 * Describes a player session: its address, identity, protocol version, client settings, and
 * sending, packet and kick operations. Logging goes through send2, and the address helpers turn a
 * missing socket address into an exception.
 */
package com.prisarel.antibot;

import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

public interface PlayerConnection extends MessageLogger {

  @Nullable InetSocketAddress getSocketAddress();

  void connect(String hostname, String name, int port, int connectTimeout, int socketTimeout);

  /**
   * Messages logged through this connection are passed to send2.
   */
  @Override
  default void log(String message) {
    send2(message);
  }

  String getName3();

  UUID getUniqueId();

  CompletableFuture<Void> fetchInfo(String prefix);

  PacketSender getProfile();

  boolean isOnline();

  void disconnect();

  int getProtocolVersion();

  void setLanguage(String lang);

  void setBrand(String brand);

  void setDisplayName(String value);

  void sendPacket(BotPlugin<?> plugin, ChannelMode payload, Object msg, byte[] packet);

  String getLocale2();

  void kick(String message);

  /**
   * Use this instead of getSocketAddress when null is not acceptable. It throws
   * IllegalArgumentException and appends this connection's toString to the message.
   */
  default InetSocketAddress requireSocketAddress() {
    InetSocketAddress address = getSocketAddress();
    if (address == null) {
      throw new IllegalArgumentException(StringSealer.unseal("",
          (byte) 44, 66) + this);
    }
    return address;
  }

  /**
   * Fails the same way as requireSocketAddress when no address is set.
   */
  default String getHostAddress2() {
    return requireSocketAddress().getAddress().getHostAddress();
  }

  void send2(Object buf);

  @Override
  <T> T isEnabled2();
}
