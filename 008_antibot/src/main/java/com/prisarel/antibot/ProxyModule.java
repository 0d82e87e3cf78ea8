/*
 * Marker interface: a MessageHandler subtype with no members of its own.
 */
package com.prisarel.antibot;

public interface ProxyModule
extends MessageHandler {
}
