/*
 * Bukkit listener that, at LOW priority, removes from a player's command list every command that
 * starts with the prefix plus a separator character, and every command found in the given set.
 * Both checks use the name lowercased with the English locale, so set entries must be lowercase to
 * match.
 */
package com.prisarel.antibot;

import java.util.Locale;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerCommandSendEvent;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class CommandFilterListener implements PluginListenerModule {

    private static int visibleResult;

    private final String commandPrefix;

    /**
     * The character placed between commandPrefix and the rest of a command name in the prefix
     * check.
     */
    private static int separatorChar = (116 >>> 193 | 116 << ~193 + 1) & ~0;

    /**
     * Entries here are removed from the list, not kept.
     */
    private final Set<String> allowedCommands;

    private static int hiddenResult;

    @EventHandler(priority = EventPriority.LOW)
    public void filterCommands(PlayerCommandSendEvent e) {
        // Removes the prefixed commands and the listed ones from what the client sees.
        e.getCommands().removeIf(command -> {
            String lowerCommand = command.toLowerCase(Locale.ENGLISH);
            // visibleResult is 1, so matches return true and are removed, while hiddenResult 0
            // keeps the rest; for example, with "help" in the set, "HELP" lowercases to "help" and
            // is removed.
            return lowerCommand.startsWith(this.commandPrefix + (char) separatorChar) || this.allowedCommands.contains(lowerCommand) ? (visibleResult & 1) != 0 : (hiddenResult & 1) != 0;
        });
    }

    static {
        visibleResult = 1;
        hiddenResult = 0;
    }
}
