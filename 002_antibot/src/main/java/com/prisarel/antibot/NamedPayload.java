/*
 * Packet of a kind byte followed, unless the kind is NONE, by a string array in VarIntStringCodec
 * form; read and write mirror each other and ignore the protocol number.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public class NamedPayload implements Packet2 {

    private PayloadKind kind;
    private String[] names;

    public NamedPayload(PayloadKind kind, String[] names) {
        this.kind = kind;
        this.names = names;
    }

    @Override
    public void read(ByteBuf in, int protocol) {
        this.kind = PayloadKind.fromId(in.readByte());
        if (kind != PayloadKind.NONE) {
            // When the kind is NONE, names keeps its previous value, which is null for an instance
            // built by the no-argument constructor.
            this.names = VarIntStringCodec.readStringArray(in);
        }
    }

    @Override
    public void write(ByteBuf out, int protocol) {
        // The ordinal is written as one byte and read back through fromId.
        out.writeByte(kind.ordinal());
        if (kind != PayloadKind.NONE) {
            VarIntStringCodec.writeStringArray(out, names);
        }
    }

    public PayloadKind getKind() {
        return kind;
    }

    public String[] getNames() {
        return names;
    }

}
