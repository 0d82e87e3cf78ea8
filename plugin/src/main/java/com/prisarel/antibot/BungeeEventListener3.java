/*
 * Combines MessageSink4 with the BungeeCord Listener type and declares no members.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;

public interface BungeeEventListener3 extends MessageSink4, Listener {

}
