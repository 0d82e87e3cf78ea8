package com.prisarel.antibot;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

public interface BotSession extends PluginLogger {

  int getProtocolVersion();

  SessionState getState();

  @Nullable
  InetSocketAddress getRemoteAddress();

  void sendMessage2(String message);

  CompletableFuture<Void> sendCommand(String command);

  boolean isActive();

  TaskScheduler getConfig();

  @Override
  default void log(String message) {
    logMessage(message);
  }

  default InetSocketAddress getAddressOrThrow() {
    InetSocketAddress address = getRemoteAddress();
    if (address == null) {
      throw new IllegalArgumentException(KeyedTextDecoder.reveal("", (byte) 124, 66) + this);
    }
    return address;
  }

  UUID getUniqueId();

  String getName();

  void connect(String hostname, String username, int protocolVersion, int port, int nextState);

  @Override
  <T> T getHandle();

  boolean isOnline();

  Optional<String> getKickReason();

  void disconnect();

  void kick(String reason);

  default String getHostName() {
    return getAddressOrThrow().getAddress().getHostAddress();
  }

  void sendTitle(String title);

  void sendActionBar(String message);

  void logMessage(Object message);

  void handlePacket(PluginFacade<?> facade, ActionType actionType, Object packetContext, byte[] packetData);

}
