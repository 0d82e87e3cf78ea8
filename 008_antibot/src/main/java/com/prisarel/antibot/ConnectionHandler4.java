/*
 * Declares the lifecycle calls start, reset, flush and stop, a per-username allow check, and
 * accessors for collaborating components.
 */
package com.prisarel.antibot;

public interface ConnectionHandler4 {

  void start();

  void reset();

  boolean isAllowed(String username);

  PathProvider[] getHandlers();

  ServerBridge getListener();

  TaskScheduler5 getChannel();

  NameResolver getConfig();

  ProjectInfo getCache();

  MessageSink4 getStatus();

  void flush();

  void stop();

  MessageSink4 getStats();

  PacketCodec getSession();

}
