/*
 * Implements PlayerNotifier with title and hide methods that do nothing, so any call through it
 * leaves the player unchanged.
 */
package com.prisarel.antibot;

import org.bukkit.entity.Player;

class EmptyPlayerHandler implements PlayerNotifier {

  @Override
  public void showTitle(Player player, String title, String subtitle, int fadeIn, int stay,
      int fadeOut) { }

  @Override
  public void hide(Player player) { }
}
