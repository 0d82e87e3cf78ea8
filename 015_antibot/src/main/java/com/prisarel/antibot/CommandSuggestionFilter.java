/*
 * Strips entries from the command list the server sends a player, which is the list the client
 * offers as suggestions. The constructor is package-private and takes the lowercase-matched prefix
 * and a set of names to strip.
 */
package com.prisarel.antibot;

import java.util.Locale;
import java.util.Set;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerCommandSendEvent;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class CommandSuggestionFilter implements CommandListener {

    private final String prefix;
    private final Set<String> allowedCommands;
    private static int separator = Integer.reverse(1543503872);
    private static int keepFlag;
    private static int removeFlag = Integer.reverse(Integer.MIN_VALUE);

    static {
        keepFlag = Integer.reverse(0);
    }

    // Removes commands under the prefix namespace and those in the set; keeps the rest
    @EventHandler(priority = EventPriority.LOW)
    public void onCommandSend(PlayerCommandSendEvent event) {
        event.getCommands().removeIf(command -> {
            command = command.toLowerCase(Locale.ENGLISH);
            // Names are lowercased first, so prefix and set entries match only in lowercase.
            // keepFlag is 0 and removeFlag is Integer.reverse(MIN_VALUE), which is 1, so matches
            // return true and are removed.
            return !command.startsWith(prefix + ((char)separator)) && !allowedCommands.contains(command) ? (keepFlag & 1) != 0 : (removeFlag & 1) != 0;
        });
    }
}
