/*
 * Holds one shared body and one prefix per LoadMode, and builds each outgoing buffer by copying
 * the chosen prefix and then the body.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import javax.annotation.CheckReturnValue;

public class PrefixedBuffer {
	private final String name;
	private final ByteBuf[] prefixes;
	private final ByteBuf body;
	
	public PrefixedBuffer(String name, ByteBuf[] prefixes, ByteBuf body) {
		this.name = name;
		this.prefixes = prefixes;
		this.body = body;
	}
	
	// The prefix is picked by the mode's ordinal and written before the shared body
	@CheckReturnValue
	public ByteBuf assemble(Channel channel, LoadMode mode) {
		ByteBuf prefix = prefixes[mode.ordinal()];
		// The capacity is the exact sum, so a 5-byte prefix and a 100-byte body give 105 bytes.
		ByteBuf out = channel.alloc().ioBuffer(prefix.readableBytes() + body.readableBytes());
		out.writeBytes(prefix.duplicate().retain());
		out.writeBytes(body.duplicate().retain());
		return out;
	}

	public String getName() {
		return name;
	}
	
}
