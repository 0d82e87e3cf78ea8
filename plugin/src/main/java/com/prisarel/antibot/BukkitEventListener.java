/*
 * Joins MessageSink4 with Bukkit's Listener so one object can also be registered for Bukkit
 * events.
 */
package com.prisarel.antibot;

import org.bukkit.event.Listener;

public interface BukkitEventListener extends MessageSink4, Listener {
}
