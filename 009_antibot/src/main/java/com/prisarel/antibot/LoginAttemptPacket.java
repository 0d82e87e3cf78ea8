/*
 * Carries one login attempt (name, timestamp, attempt count and an optional tag) as a BotEvent
 * encoded through PacketCodec. Read and write use the same field order, and the tag is included
 * only when the protocol number reaches the threshold.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class LoginAttemptPacket implements BotEvent {

    private String tag;
    private int attempts;
    private String name;
    private long timestamp;

    // Both thresholds evaluate to 3.
    private static int TAG_MIN_PROTOCOL = 24576 >>> 13 | 24576 << -13;
    private static int TAG_MIN_PROTOCOL_OUT = Integer.reverse(-1 << 30);

    @Override
    public void write(ByteBuf out, int mcProtocol) {
        PacketCodec.writeString(out, name);
        out.writeLong(timestamp);
        PacketCodec.writeVarInt(out, attempts);
        // Peers below the threshold get no tag bytes, so the packet ends after the attempt count.
        if (mcProtocol >= TAG_MIN_PROTOCOL_OUT) {
            PacketCodec.writeString(out, tag);
        }
    }

    @Override
    public void read(ByteBuf in, int mcProtocol) {
        name = PacketCodec.readNullableString(in);
        timestamp = in.readLong();
        attempts = PacketCodec.readVarInt(in);
        if (mcProtocol >= TAG_MIN_PROTOCOL) {
            // Below the threshold the tag keeps its prior value, which is null on an instance made
            // by the no-argument constructor.
            tag = PacketCodec.readNullableString(in);
        }
    }

    /**
     * Leaves every field at its default until read fills it.
     */
    public LoginAttemptPacket() {
    }

    public LoginAttemptPacket(String name, long timestamp, int attempts, String tag) {
        this.name = name;
        this.timestamp = timestamp;
        this.attempts = attempts;
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getAttempts() {
        return attempts;
    }
}
