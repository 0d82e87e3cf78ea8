/*
 * Hides commands from the list the server sends a player: each entry is lowercased and removed if
 * it starts with commandPrefix plus a separator character or appears in allowedCommands.
 */
package com.prisarel.antibot;

import java.util.Locale;
import java.util.Set;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerCommandSendEvent;

@RequiredArgsConstructor(
    access = AccessLevel.PACKAGE
)
public class CommandFilterListener implements PluginEventListener {
    private final String commandPrefix;
    private final Set<String> allowedCommands;
    private static int keepResult;
    private static int separator = Integer.reverse(1543503872);
    private static int removeResult = Integer.reverse(Integer.MIN_VALUE);

    static {
        keepResult = Integer.reverse(0);
    }

    // Removes prefixed commands and the listed ones from the list sent to the player.
    @EventHandler(
        priority = EventPriority.LOW
    )
    public void onCommandSend(PlayerCommandSendEvent e) {
        e.getCommands().removeIf((command) -> {
            String lower = command.toLowerCase(Locale.ENGLISH);
            // keepResult is 0 and removeResult is 1, so the lambda returns false (keep) for every
            // other command and true (remove) on a match; the fixed locale keeps the lowercasing
            // the same whatever the server's default locale is.
            return !lower.startsWith(this.commandPrefix + (char) separator) && !this.allowedCommands.contains(lower) ? (keepResult & 1) != 0 : (removeResult & 1) != 0;
        });
    }
}
