/*
 * Message holding one string, which is read from and written to a Netty ByteBuf through
 * ByteBufCodec2 in the same way for any protocol version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class DisconnectEvent2 implements Message2 {

	private String message;

	public DisconnectEvent2(String message) {
		this.message = message;
	}
	
	/**
	 * Leaves message null until read fills it.
	 */
	public DisconnectEvent2() {
	}

	@Override
	public void read(ByteBuf buf, int protocolVersion) {
		message = ByteBufCodec2.readString(buf);
	}

	@Override
	public void write(ByteBuf buf, int protocolVersion) {
		ByteBufCodec2.writeString(buf, message);
	}

	public String getMessage() {
		return message;
	}
	
}
