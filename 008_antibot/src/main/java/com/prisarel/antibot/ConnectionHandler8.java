/*
 * Contract for a port, per-player channel opening, an optional handle and flushing.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import javax.annotation.Nullable;

public interface ConnectionHandler8 {
	
	int getPort();
	
	Channel openChannel(PlayerSender player);
	
	@Nullable
	ConnectionHandle5 getFuture();
	
	void flush();
}
