/*
 * Holds a name, a timestamp, a count and an optional extra string, serialized in that order
 * through PacketIO helpers and a raw 8-byte long. The extra string is written or read only once
 * the protocol version reaches a threshold, so both sides must use the same version or the stream
 * loses alignment.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class HandshakePacket implements Packet2 {

    private String name;
    private long timestamp;
    private int count;
    private String extraData;

    private static int readExtraVersion = Integer.rotateRight(6291456, 245);
    private static int writeExtraVersion = Integer.reverse(-1073741824);

    @Override
    public void write(ByteBuf output, int version) {
        PacketIO.writeString(output, this.name);
        output.writeLong(this.timestamp);
        PacketIO.writeInt(output, this.count);
        // The write and read thresholds are separate fields; they must hold equal values for a
        // round trip to consume every byte.
        if (version >= writeExtraVersion) {
            PacketIO.writeString(output, this.extraData);
        }
    }

    @Override
    public void read(ByteBuf input, int version) {
        this.name = PacketIO.readString(input);
        this.timestamp = input.readLong();
        this.count = PacketIO.readInt(input);
        // Below the threshold extraData keeps its current value, which is null on an instance made
        // by the no-argument constructor.
        if (version >= readExtraVersion) {
            this.extraData = PacketIO.readString(input);
        }
    }
}
