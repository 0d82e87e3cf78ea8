/*
 * A packet with two ints sent as varints; first is on the wire only when the int argument is below
 * a threshold, while second is always sent.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class VersionedPair implements Packet3 {

    private int second;
	/**
	 * Both thresholds evaluate to 5 through these shift expressions. For i = 4 both varints are
	 * written and read, while for i = 5 only second is sent. On that read, first keeps its prior
	 * value, which is 0 for a new instance.
	 */
	private static int readFirstBelow = -2147483646 >>> 159 | -2147483646 << ~159 + 1;
	private static int writeFirstBelow = (335544320 >>> 218 | 335544320 << ~218 + 1) & ~0;
    private int first;

    public VersionedPair() {
    }

    public VersionedPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    @Override
	public void write(ByteBuf buf, int i) {
		if (i < writeFirstBelow) ByteBufCodec.writeVarInt(buf, this.first);
        ByteBufCodec.writeVarInt(buf, this.second);
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    @Override
	public void read(ByteBuf buf, int i) {
		if (i < readFirstBelow) this.first = ByteBufCodec.readVarInt(buf);
        this.second = ByteBufCodec.readVarInt(buf);
    }
}
