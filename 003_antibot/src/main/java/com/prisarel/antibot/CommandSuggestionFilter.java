/*
 * Prunes the command names a server sends a player for tab suggestions. Each name is tested
 * against the prefix plus one separator character and against a set of allowed names, and the
 * predicate's result comes from one of two static ints.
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
public class CommandSuggestionFilter implements EventRegistrar {

    private final String prefix;
    private final Set<String> allowedCommands;

    private static int commandPrefixChar = Integer.reverse(0x5C000000);
    private static int matchResult = 64 >>> 134 | 64 << -134;
    private static int noMatchResult = (3 / 7) << (Integer.MAX_VALUE);

    @EventHandler(priority = EventPriority.LOW)
    public void filterCommands(PlayerCommandSendEvent event) {
        // Removes commands namespaced with the prefix and the commands in the set
        event.getCommands().removeIf(s -> {
            // The English locale keeps lowercasing independent of the server's default locale, so
            // set entries must be lowercase to match.
            String lowerCommand = s.toLowerCase(Locale.ENGLISH);
            // Names matching neither test yield the low bit of noMatchResult, others that of
            // matchResult; removeIf drops a name when this is true.
            return !lowerCommand.startsWith(prefix + (char) commandPrefixChar) && !allowedCommands.contains(lowerCommand)
                    ? ((noMatchResult & 0x1) != 0)
                    : ((matchResult & 0x1) != 0);
        });
    }

}
