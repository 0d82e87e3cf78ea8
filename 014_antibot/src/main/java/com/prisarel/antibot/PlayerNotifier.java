package com.prisarel.antibot;

import org.bukkit.entity.Player;

/**
 * Delivers a title/subtitle notification to a player.
 */
public interface PlayerNotifier {
   void showTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut);

   void hide(Player player);

   static PlayerNotifier getInstance() {
      return CodecProvider.getInstance();
   }
}
