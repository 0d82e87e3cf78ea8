/*
 * Holds a server status snapshot: protocol, host, name, player counts, four ConnectionAttempt
 * arrays, latency and timestamp. Lombok generates a getter for each field.
 */
package com.prisarel.antibot;

import lombok.Getter;

@Getter
public class ServerInfo2 {
  int protocol;
  String host;
  String name;
  boolean online;
  /**
   * Counts are stored unchecked, so nothing keeps onlinePlayers within maxPlayers.
   */
  int onlinePlayers, maxPlayers;
  /**
   * The arrays are stored as passed, not copied, so a caller's later changes show through the
   * getters.
   */
  ConnectionAttempt[] servers, blocked, whitelist, backups;
  long latency, timestamp;

  public ServerInfo2(int protocol, String host, String name, boolean online, int onlinePlayers, int maxPlayers, ConnectionAttempt[] servers,
                     ConnectionAttempt[] blocked, ConnectionAttempt[] whitelist, ConnectionAttempt[] backups,
                     long latency, long timestamp) {
    this.protocol = protocol;
    this.host = host;
    this.name = name;
    this.online = online;
    this.onlinePlayers = onlinePlayers;
    this.maxPlayers = maxPlayers;
    this.servers = servers;
    this.blocked = blocked;
    this.whitelist = whitelist;
    this.backups = backups;
    this.latency = latency;
    this.timestamp = timestamp;
  }

}
