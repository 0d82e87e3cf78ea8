/*
 * Writes packet data to a Netty buffer. process emits the packet id as a VarInt and the flags
 * byte, then booleans and a VarInt chosen by the CaptchaPart stage. writeBody writes the four
 * PacketData header bytes followed by the length-prefixed payload.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class CaptchaPartWriter implements TrafficTracker {

	private final int packetId;
	private final byte flags;
	private final PacketData packetData;
	/**
	 * Private and never assigned after this, so process writes each boolean from these values as
	 * true only when the matching field is nonzero.
	 */
	private static int      primaryFlag = 0, secondaryFlag = 0, tertiaryFlag = 0, fallbackVarInt = 0;
	// Four single-byte fields precede the payload.
	private static int      headerSize = 4;

	@Override
	public void process(ByteBuf byteBuf, CaptchaPart captchaPart) {
	    ByteBufCodec2.writeVarint(byteBuf, packetId);
	    byteBuf.writeByte(flags);
	    // The primary boolean is written only for stages from PRIMARY up to but not including
	    // TERTIARY.
	    if (captchaPart.isAtLeast(CaptchaPart.PRIMARY) && captchaPart.isBefore(CaptchaPart.TERTIARY)) {
	      byteBuf.writeBoolean(primaryFlag != 0);
	    }
	    if (captchaPart.isAtLeast(CaptchaPart.SECONDARY)) {
	      byteBuf.writeBoolean(secondaryFlag != 0);
	    }
	    // A stage before TERTIARY gets a trailing VarInt instead of the tertiary boolean.
	    if (captchaPart.isAtLeast(CaptchaPart.TERTIARY)) {
	      byteBuf.writeBoolean(tertiaryFlag != 0);
	    } else {
	    	ByteBufCodec2.writeVarint(byteBuf, fallbackVarInt);
	    }
	}
	@Override
	public PacketType snapshot() {
		return PacketType.DEFAULT;
	}
	  public void writeBody(ByteBuf byteBuf) {
	    // Reserves the exact size up front: if varIntSize gives 2 for a 200-byte payload, the size
	    // is 4 + 2 + 200 = 206.
	    int size = headerSize + VarIntSerializable.varIntSize(packetData.payload.length) + packetData.payload.length;
	    byteBuf.ensureWritable(size);
	    byteBuf.writeByte(packetData.offset);
	    byteBuf.writeByte(packetData.length);
	    byteBuf.writeByte(packetData.flags);
	    byteBuf.writeByte(packetData.version);
	    ByteBufCodec2.writeVarint(byteBuf, packetData.payload.length);
	    byteBuf.writeBytes(packetData.payload);
	  }
}
