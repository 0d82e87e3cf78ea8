/*
 * Edits the command list a player receives: each entry whose English-lowercased form is in
 * allowedCommands is removed, so matching ignores case only if the set holds lowercase names.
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
public class CommandSendListener implements ListenerModule {

    private final Set<String> allowedCommands;

    @EventHandler(priority = EventPriority.LOW)
    public void onCommandSend(PlayerCommandSendEvent event) {
        event.getCommands().removeIf(command -> allowedCommands.contains(command.toLowerCase(Locale.ENGLISH)));
    }
}
