/*
 * Hides chosen commands from players: when the proxy builds the command list for a receiver,
 * entries whose lowercased name is in hiddenNames are removed before the list goes out.
 */
package com.prisarel.antibot;

import io.github.waterfallmc.waterfall.event.ProxyDefineCommandsEvent;

import java.util.Locale;
import java.util.Set;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.event.EventHandler;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class CommandHider implements PluginListenerRegistrar {
  /**
   * Names are lowercased with the English locale before lookup, so only lowercase entries in this
   * set can ever match.
   */
  private final Set<String> hiddenNames;

  // Removes the hidden commands from the command list sent to players.
  @EventHandler(priority = -32)
  public void onDefineCommands(ProxyDefineCommandsEvent event) {
    // Command lists built for receivers other than players are left untouched.
    if (!(event.getReceiver() instanceof ProxiedPlayer)) {
      return;
    }
    // removeIf on the values view deletes the entries from the event's own map.
    event.getCommands().values().removeIf(command ->
        hiddenNames.contains(command.getName().toLowerCase(Locale.ENGLISH)));
  }

}
