package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ServerInfoPacket implements Packet2 {

    private int size;
    private String name;
    private String message;

    @Override
    public void write(ByteBuf buffer, int version) {
        // Size is written as a 3-byte medium and read back unsigned. Only 0 to 16,777,215
        // round-trips, so a negative value comes back as a large positive one.
        buffer.writeMedium(size);
        PacketIO.writeString(buffer, name);
        PacketIO.writeString(buffer, message);
    }

    @Override
    public void read(ByteBuf buffer, int version) {
        // Fields must be read in the same order write sends them.
        size = buffer.readUnsignedMedium();
        name = PacketIO.readString(buffer);
        message = PacketIO.readString(buffer);
    }
}
