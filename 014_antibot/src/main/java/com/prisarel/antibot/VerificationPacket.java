/*
 * Carries one verification message: a sequence number, a VerifyResult mode and a text, sent as a
 * VarInt, one byte and a string. read must consume the fields in the same order that write emits
 * them.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class VerificationPacket implements PacketCodec {
     private int sequence;
     private String text;
     private VerifyResult mode;




     public VerifyResult getMode() { return mode; }

     public VerificationPacket(int sequence, VerifyResult mode, String text) { this.sequence = sequence; this.mode = mode; this.text = text; }

     public VerificationPacket() {
     }

     public int getSequence() { return sequence; }


     public String getText() { return text; }


    @Override
    public void write(ByteBuf out, int protocol) {
        ByteBufCodec2.writeVarInt(out, sequence);
        // The mode travels as its ordinal in a single byte, so reordering VerifyResult constants
        // changes the wire format.
        out.writeByte(mode.ordinal());
        ByteBufCodec2.writeString(out, text);
    }

    @Override
    public void read(ByteBuf in, int protocol) {
        sequence = ByteBufCodec2.readVarInt(in);
        mode = VerifyResult.fromOrdinal(in.readByte());
        text = ByteBufCodec2.readString(in);
    }
}
