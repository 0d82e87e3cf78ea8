package com.prisarel.antibot;

import org.bukkit.entity.Player;

public interface MessageSender2 {
   void send(Player player, String message);

   default void sendEmpty(Player player) {
      this.send(player, "");
   }

   static MessageSender2 getInstance() {
      return ServiceLocator.locate();
   }
}
