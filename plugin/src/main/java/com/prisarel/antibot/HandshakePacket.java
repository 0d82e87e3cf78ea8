/*
 * Holds a handshake's host, port and credential pair; writeFirst fills them from a Netty buffer
 * and writeSecond writes them back in the same order, so both must change together.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class HandshakePacket implements ByteWriter {

    String host;
    int port;
    StringPair credentials;

    @Override
    public void writeSecond(ByteBuf buf, int protocol) {
        VarIntReader.writeNullableString(buf, host);
        buf.writeShort(port);
        // Throws NullPointerException if credentials is null, as it is after the no-argument
        // constructor until writeFirst runs.
        VarIntReader.writeNullableString(buf, credentials.getKey());
        VarIntReader.writeNullableString(buf, credentials.getValue());
    }

    public HandshakePacket(String host, int port, StringPair credentials) {
        this.host = host;
        this.port = port;
        this.credentials = credentials;
    }

    public HandshakePacket() {}

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public void writeFirst(ByteBuf buf, int protocol) {
        host = VarIntReader.readString(buf);
        // Reads the port as 0 to 65535; writeShort keeps the low 16 bits, so 65535 round-trips.
        port = buf.readUnsignedShort();
        credentials = new StringPair(VarIntReader.readString(buf), VarIntReader.readString(buf));
    }

    public StringPair getCredentials() {
        return credentials;
    }
}
