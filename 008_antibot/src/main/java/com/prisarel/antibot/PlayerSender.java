/*
 * Player-facing connection contract covering identity, permissions, locale, display name, chat and
 * raw or plugin-data sending, server switching and disconnection. The two default methods compute
 * their results from other members.
 */
package com.prisarel.antibot;

import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface PlayerSender extends Connection2 {
  boolean isVerified();

  boolean hasPermission(String permission);

  String getLocaleTag();

  void setDisplayName(String name);

  /**
   * Routes a plain string through sendPacket, so that method's implementation decides how a String
   * packet goes out.
   */
  @Override
  default void write(String message) {
    sendPacket(message);
  }

  String getName2();

  int getProtocolVersion();

  @Override
  <T> T getHandle();

  PacketSender7 getSession();

  void disconnect();

  String getDisplayName();

  void sendChatMessage(String message);

  /**
   * Get the ip address of this player.
   *
   * @return address of this player
   */
  default String getIpAddress() {
    // getAddress() returns null for an unresolved InetSocketAddress, so this throws
    // NullPointerException in that case; otherwise it gives the textual IP, e.g. 127.0.0.1.
    return getRemoteAddress().getAddress().getHostAddress();
  }

  InetSocketAddress getRemoteAddress();

  CompletableFuture<Void> sendMessageAsync(String message);

  void kick(String message);

  void sendPluginData(BotPlugin<?> plugin, Mode3 channelTarget, Object player, byte[] bytes);

  /**
   * Get the uuid of this player.
   *
   * @return player's uuid
   */
  UUID getUniqueId();

  void setServerName(String string);

  void connect(String serverName, String moduleName, int min, int max, int pid);

  void sendRaw(String packetData);

  void sendPacket(Object packet);

}
