/*
 * Removes a disconnecting player from the shared PendingPlayers.pending collection, so no entry
 * remains for them.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;

public class DisconnectListener7 implements PluginListener {
   
   @Subscribe
   public void onDisconnect(DisconnectEvent event) {
      PendingPlayers.pending.remove(event.getPlayer());
   }
}
