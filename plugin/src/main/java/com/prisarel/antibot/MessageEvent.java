/*
 * Packet holding a protocol version, host and optional token; writeFirst fills the fields from a
 * buffer and writeSecond writes them back.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

public class MessageEvent implements ByteWriter {

    int version;
    String host;
    /**
     * May be null; written with writeNullableString so a null token still serializes.
     */
    @Nullable
    String token;

    public int getVersion() {
        return version;
    }

    public MessageEvent() {
    }

    public MessageEvent(int version, String host, @Nullable String token) {
        this.version = version;
        this.host = host;
        this.token = token;
    }

    public String getHost() {
        return host;
    }

    @Nullable
    public String getToken() {
        return token;
    }

    /**
     * Reads from buf: a VarInt version, then host, then token, in the order writeSecond emits
     * them; protocolVersion is not consulted.
     */
    @Override
    public void writeFirst(ByteBuf buf, int protocolVersion) {
        version = VarIntReader.readVarInt(buf);
        host = VarIntReader.readString(buf);
        token = VarIntReader.readString(buf);
    }

    @Override
    public void writeSecond(ByteBuf buf, int protocolVersion) {
        // Field order must match writeFirst, or a reader decodes host and token from the wrong
        // bytes.
        VarIntReader.writeVarInt(buf, version);
        VarIntReader.writeNullableString(buf, host);
        VarIntReader.writeNullableString(buf, token);
    }
}
