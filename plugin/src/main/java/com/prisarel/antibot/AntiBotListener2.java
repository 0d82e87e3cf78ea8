/*
 * Joins MessageSink4 with Bukkit's Listener, adding no members of its own.
 */
package com.prisarel.antibot;

import org.bukkit.event.Listener;

public interface AntiBotListener2 extends MessageSink4, Listener {}
