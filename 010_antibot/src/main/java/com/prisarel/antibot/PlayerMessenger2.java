/*
 * Interface for sending a message string to a player, with an empty-string helper built on send.
 */
package com.prisarel.antibot;

import org.bukkit.entity.Player;

public interface PlayerMessenger2 {

  static PlayerMessenger2 getInstance() {
    // The instance comes from PlayerMessenger.get(), not from any implementation of this
    // interface.
    return PlayerMessenger.get();
  }

  void send(Player player, String message);

  default void sendBlank(Player player) {
    this.send(player, "");
  }
}
