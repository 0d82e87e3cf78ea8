package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ProfilePacket implements Packet {

    private String name;
    private CredentialPair credentials;
    private int port;

    @Override
    public void read(ByteBuf buf, int direction) {
        name = ByteBufCodec.readNullableString(buf);
        port = buf.readUnsignedShort();
        credentials = new CredentialPair(ByteBufCodec.readNullableString(buf),
                ByteBufCodec.readNullableString(buf));
    }

    @Override
    public void write(ByteBuf buf, int direction) {
        ByteBufCodec.writeNullableString(buf, name);
        buf.writeShort(port);
        ByteBufCodec.writeNullableString(buf, credentials.getFirst());
        ByteBufCodec.writeNullableString(buf, credentials.getSecond());
    }

    public ProfilePacket(String string, int i, CredentialPair cP) {
        name = string;
        port = i;
        credentials = cP;
    }

    public String getName() {
        return name;
    }

    public ProfilePacket() {}

    public CredentialPair getCredentials() {
        return credentials;
    }

    public int getPort() {
        return port;
    }
}
