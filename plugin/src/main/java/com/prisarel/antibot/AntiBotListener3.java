/*
 * Joins MessageSink4 with Bukkit's Listener, so one type is a MessageSink4 and can be registered
 * for Bukkit events.
 */
package com.prisarel.antibot;

import org.bukkit.event.Listener;

public interface AntiBotListener3 extends MessageSink4, Listener {
}
