/*
 * Joins MessageSink4 with Bukkit's Listener marker so one type can receive Bukkit events.
 */
package com.prisarel.antibot;

import org.bukkit.event.Listener;

public interface PluginListener extends MessageSink4, Listener {

}
