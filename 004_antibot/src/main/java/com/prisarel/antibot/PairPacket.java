package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PairPacket implements Packet {

    private CredentialPair values;

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        this.values = new CredentialPair(ByteBufReader.readNullableString(buf), ByteBufReader.readNullableString(buf));
    }

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        ByteBufReader.writeNullableString(buf, this.values.getFirst());
        ByteBufReader.writeNullableString(buf, this.values.getSecond());
    }

    public PairPacket() {}

    public PairPacket(CredentialPair values) {
        this.values = values;
    }

    public CredentialPair getValues() {
        return values;
    }
}
