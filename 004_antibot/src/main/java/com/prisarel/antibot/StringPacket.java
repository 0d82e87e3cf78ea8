package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class StringPacket implements Packet {

    private String text;

    @Override
    public void write(ByteBuf buf, int mcVersion) {
        ByteBufReader.writeNullableString(buf, this.text);
    }

    @Override
    public void read(ByteBuf buf, int mcVersion) {
        this.text = ByteBufReader.readNullableString(buf);
    }

}
