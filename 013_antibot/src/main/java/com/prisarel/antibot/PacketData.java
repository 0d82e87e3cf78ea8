/*
 * Packet holding an ErrorCode and a message. It is written as one byte for the code's ordinal
 * followed by the string through ByteBufCodec, and read back in that order with
 * ErrorCode.fromByte; the protocol version is ignored both ways.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PacketData implements VersionedPacket {

    private ErrorCode type;
    private String message;

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        this.type = ErrorCode.fromByte(buf.readByte());
        this.message = ByteBufCodec.readStringValue(buf);
    }

    public PacketData(ErrorCode type, String message) {
        this.type = type;
        this.message = message;
    }

    public ErrorCode getType() {
        return type;
    }

    /**
     * Leaves both fields null until read fills them.
     */
    public PacketData() {
    }

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        buf.writeByte(this.type.ordinal());
        ByteBufCodec.writeString(buf, this.message);
    }

    public String getPayload() {
        return message;
    }
}
