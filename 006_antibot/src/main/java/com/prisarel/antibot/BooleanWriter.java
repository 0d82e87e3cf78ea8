/*
 * Writes one boolean into a packet buffer as Section.BOOLEAN, ignoring the captcha part it is
 * given.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class BooleanWriter implements Packet {
	private final boolean value;

	public BooleanWriter(boolean value) {
		this.value = value;
	}

	@Override
	public Section getDirection() {
		return Section.BOOLEAN;
	}

	@Override
	public void write(ByteBuf byteBuf, CaptchaPart captchaPart) {
		byteBuf.writeBoolean(value);
	}
}
