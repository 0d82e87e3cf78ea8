/*
 * Marker combining MessageSink4 with the BungeeCord Listener type, adding no methods of its own.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;

public interface BungeeEventListener2 extends MessageSink4, Listener {
}
