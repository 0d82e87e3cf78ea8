/*
 * Strips commands from the command map the proxy sends to a player. Any command whose lowercased
 * name starts with the configured prefix followed by a separator character, or is contained in the
 * name set, is removed; every other command stays.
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
public class CommandFilter2 implements PluginListener {
    private static int separator = Integer.reverse(1543503872);

    private static int removeFlag = Integer.reverse(-2147483648);

    private static int keepFlag = Integer.reverse(0);

    private final String prefix;

    private final Set<String> allowedNames;

    /**
     * Priority -32 is below the default of 0, so this handler runs before default-priority
     * listeners, and they see the already filtered map.
     */
    @EventHandler(priority = -32)
    public void registerWith(ProxyDefineCommandsEvent event) {
        // Only player receivers are filtered; any other receiver keeps the full command map.
        if (event.getReceiver() instanceof ProxiedPlayer) {
            event.getCommands().values()
                    .removeIf(command -> {
                        String name = command.getName().toLowerCase(Locale.ENGLISH);
                        // Integer.reverse(0) is 0 and Integer.reverse(Integer.MIN_VALUE) is 1, so
                        // a matching name returns true and is removed, while a non-matching name
                        // returns false and stays. Only the command name is lowercased, so the
                        // prefix and the set entries must be lowercase to match.
                        return !(name.startsWith(this.prefix + (char) separator) || allowedNames.contains(name)) ? (keepFlag & 0x01) != 0 : (removeFlag & 0x01) != 0; }); }
    }

}
