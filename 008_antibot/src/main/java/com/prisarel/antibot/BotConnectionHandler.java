/*
 * Adds no members of its own and only extends MessageSink5, so it serves as a type tag.
 */
package com.prisarel.antibot;

public interface BotConnectionHandler extends MessageSink5 {
}
