package com.prisarel.antibot;

public interface ClientSession extends KeyValueStore {

  String getIdentifier();
  boolean isOnline();
  void disconnect();
}
