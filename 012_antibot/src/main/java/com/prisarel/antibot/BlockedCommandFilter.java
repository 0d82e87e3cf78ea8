/*
 * Hides blocked commands from the command list that the proxy sends to players; events sent to any
 * other receiver are left alone.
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
public class BlockedCommandFilter implements BungeeRegistrable {

    private final Set<String> blockedNames;

   @EventHandler(priority = -32)
   public void removeBlockedCommands(ProxyDefineCommandsEvent event) {
      if (!(event.getReceiver() instanceof ProxiedPlayer)) {
         return;
      }

      // Names are lowercased with a fixed English locale before lookup, so matching ignores the
      // default locale, and a set entry holding uppercase letters never matches.
      event.getCommands().values().removeIf((cmd) -> blockedNames.contains(cmd.getName().toLowerCase(Locale.ENGLISH)));
   }
}
