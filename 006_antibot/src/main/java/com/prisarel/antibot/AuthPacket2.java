/*
 * Carries a username, a numeric code and a pair of credential strings, converted to and from a
 * Netty buffer in one field order that read and write must share.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class AuthPacket2 implements Packet2 {
	
	private int code;
	private StringPair credentials;
	private String username;

	@Override
	public void write(final ByteBuf buf, final int version) {
		PacketCodec.writeDefaultString( buf, this.username);
		buf.writeShort( this.code);
		PacketCodec.writeDefaultString( buf, this.credentials.getFirst());
		PacketCodec.writeDefaultString( buf, this.credentials.getSecond());
	}

	public StringPair getCredentials() {
		return this.credentials;
	}

	@Override
	public void read(final ByteBuf buf, final int version) {
		this.username = PacketCodec.readDefaultString( buf);
		// Only 16 bits travel, read back unsigned: a code of 70000 returns as 4464, and -1 as
		// 65535.
		this.code = buf.readUnsignedShort();
		this.credentials = new StringPair(PacketCodec.readDefaultString( buf), PacketCodec.readDefaultString( buf));
	}

	public AuthPacket2(final String username, final int code, final StringPair credentials) {
		this.username = username;
		this.code = code;
		this.credentials = credentials;
	}

	public AuthPacket2() {

	}

	public String getUsername() {
		return this.username;
	}

	public int getCode() {
		return this.code;
	}
}
