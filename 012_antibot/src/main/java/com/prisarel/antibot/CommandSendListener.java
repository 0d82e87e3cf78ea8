package com.prisarel.antibot;

import java.util.Locale;
import java.util.Set;

import lombok.Generated;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerCommandSendEvent;

public class CommandSendListener implements PluginListenerModule {

    @Generated
    CommandSendListener(Set<String> hiddenCommands) {
        this.hiddenCommands = hiddenCommands;
    }

    private final Set<String> hiddenCommands;

    @EventHandler(priority = EventPriority.LOW)
    public void filterCommands(PlayerCommandSendEvent event) {
        event.getCommands().removeIf(s -> hiddenCommands.contains(s.toLowerCase(Locale.ENGLISH)));
    }
}
