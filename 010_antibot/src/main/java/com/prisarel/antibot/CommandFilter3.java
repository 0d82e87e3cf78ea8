/*
 * Filters the command list the proxy sends to a player, removing commands under the prefix
 * namespace or listed in allowedNames; other receivers are ignored. Lombok generates a
 * package-private constructor taking prefix and allowedNames in field order.
 */
package com.prisarel.antibot;

import io.github.waterfallmc.waterfall.event.ProxyDefineCommandsEvent;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.event.EventHandler;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class CommandFilter3 implements AutoRegisterListener {

    private final String prefix;
    private final Set<String> allowedNames;
    private static int prefixChar = Integer.reverse(1543503872);
    private static int removeFlag = Integer.reverse(-2147483648);
    private static int keepFlag = Integer.reverse(0);

    /**
     * On this event bus, lower priorities run first, so -32 runs this listener early.
     */
    @EventHandler(priority = (byte) -32)
    public void onDefineCommands(ProxyDefineCommandsEvent event) {
        if (!(event.getReceiver() instanceof ProxiedPlayer))
            return;

        // Drops commands carrying the prefix namespace or a listed name from the player's command list.
        Map<String, Command> commands = event.getCommands();
        commands.values().removeIf(command -> {
            // Names are lowercased with Locale.ENGLISH so matching does not depend on the default
            // locale; allowedNames must hold lowercase entries to match.
            String name = command.getName().toLowerCase(Locale.ENGLISH);
            boolean allow = name.startsWith(prefix + (char) prefixChar) || allowedNames.contains(name);
            // removeFlag reverses Integer.MIN_VALUE to 1 and keepFlag is 0, so matching commands
            // return true and are removed, while all other commands stay.
            return allow ? (removeFlag & 1) != 0 : (keepFlag & 1) != 0;
        });
    }
}
