/*
 * Joins MessageSink4 with Bukkit's Listener so one object can be registered for Bukkit events.
 */
package com.prisarel.antibot;

import org.bukkit.event.Listener;

public interface BotListener extends MessageSink4, Listener {
}
