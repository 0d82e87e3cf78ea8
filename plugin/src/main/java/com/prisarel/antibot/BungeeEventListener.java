/*
 * Combines MessageSink4 and BungeeCord's Listener into one type that adds no members of its own.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;

public interface BungeeEventListener extends MessageSink4, Listener {}
