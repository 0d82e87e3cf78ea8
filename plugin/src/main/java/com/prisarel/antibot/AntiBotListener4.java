/*
 * Type combining MessageSink4 with BungeeCord's Listener so one object can both accept messages
 * and serve as an event listener.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;

public interface AntiBotListener4 extends MessageSink4, Listener {
}
