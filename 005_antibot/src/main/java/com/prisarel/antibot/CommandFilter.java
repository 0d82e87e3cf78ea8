/*
 * Listens at low priority for the proxy's command-definition event and filters the command map it
 * carries, but only when the receiver is a player. Each command name is lower-cased and tested
 * against the prefix followed by a separator character, and against allowedCommands.
 */
package com.prisarel.antibot;

import io.github.waterfallmc.waterfall.event.ProxyDefineCommandsEvent;

import java.util.Locale;
import java.util.Set;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class CommandFilter implements PluginListener {

    private final String prefix;
    /**
     * Entries must be lower-case, because contains is checked against the lower-cased name.
     */
    private final Set<String> allowedCommands;

    private static int separator = (7424 >>> 7 | 7424 << ~7 + 1) & ~0;

    private static int falseBit = 0 >>> 76 | 0 << ~76 + 1;

    private static int trueBit = 67108864 >>> 90 | 67108864 << -90;

    @EventHandler(priority = EventPriority.LOW)
    public void accept(ProxyDefineCommandsEvent e) {
        if (!(e.getReceiver() instanceof ProxiedPlayer)) return;
        // Drops commands namespaced with the prefix and commands in the set
        e.getCommands().values().removeIf(command -> {
            // Locale.ENGLISH keeps case mapping independent of the server locale; under a Turkish
            // locale, for example, "I" would not lower to "i".
            String lowerCase = command.getName().toLowerCase(Locale.ENGLISH);
            // A name that fails both tests yields falseBit & 1. Rotating zero gives zero, so that
            // result is false and such commands stay. A name that matches is removed according to
            // the low bit of trueBit.
            return !(lowerCase.startsWith(prefix + (char) separator) || allowedCommands.contains(lowerCase)) ? (falseBit
                    & 1) != 0
                    : (trueBit & 1) != 0;
        });
    }
}
