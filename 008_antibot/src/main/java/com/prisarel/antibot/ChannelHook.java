/*
 * Attaches a session to a channel; close does nothing unless overridden.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

public interface ChannelHook {

	void attach(Channel c, PlayerSession2 session);

	default void close() {}
}
