package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public interface ClientConnection {

	String getName();

	InetSocketAddress getRemoteAddress();

	// Closes the channel if it is still active.
	default void close() {
		Channel channel = getChannel();
		if (channel.isActive()) {
			channel.close();
		}
	}

	boolean process(Entry packet);

	Channel getChannel();

	PacketType getStats();
}
