/*
 * Combines MessageSink4 with BungeeCord's Listener marker and adds no members.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;

public interface ProxyListener extends MessageSink4, Listener {

}
