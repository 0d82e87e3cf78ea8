/*
 * A packet field made of a VarInt amount, a name string and a nullable label string. Both methods
 * handle the three in that order whatever the protocol version, and read overwrites all three
 * fields.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class NetworkEntry implements PacketField {
    private int amount;
    private String name;
    private @Nullable String label;

    @Override
    public void write(ByteBuf byteBuf, int protocolVersion) {
        ByteBufStrings.writeVarInt(byteBuf, amount);
        ByteBufStrings.writeString(byteBuf, name);
        ByteBufStrings.writeString(byteBuf, label);
    }

    @Override
    public void read(ByteBuf byteBuf, int protocolVersion) {
        amount = ByteBufStrings.readVarInt(byteBuf);
        name = ByteBufStrings.readString(byteBuf);
        label = ByteBufStrings.readString(byteBuf);
    }
}
