/*
 * Session-level actions on a connected player: sending packets, raw data, chat, titles and action
 * bars, reading identity, address and ping, setting tab name and locale, and disconnecting.
 */
package com.prisarel.antibot;

import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Implementations must also be PlayerSender, because write casts this to that type.
 */
public interface PlayerSession4 extends MessageSink5 {
  void sendPacket(BotPlugin<?> plugin, Mode3 mode, Object data, byte[] array);

  String getName8();

  void sendData(Object data);

  UUID getUniqueId();

  void setTabName(String tabName);

  void sendActionBar(String actionBar);

  InetSocketAddress getAddress();

  PacketSender7 getSession();

  void setLocale(String locale);

  @Override
  <T> T get3();

  CompletableFuture<Void> sendMessageAsync(String message);

  void disconnect(String disconnect);

  void sendTitle(String title, String subTitle, int fadeIn, int stay, int fadeOut);

  int getPing();

  /**
   * Each MessageSink5 write goes straight to PlayerSender.sendPacket with the string unchanged.
   */
  @Override
  default void write(String message) {
    ((PlayerSender)this).sendPacket(message);
  }
}
