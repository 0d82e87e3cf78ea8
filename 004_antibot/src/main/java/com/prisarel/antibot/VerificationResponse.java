/*
 * Carries a session id, a token and an optional reason, and moves them to and from a ByteBuf
 * through ByteBufCodec. read and write use the same order (int, token string, reason string), so
 * changing one means changing the other; neither uses the version argument.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

public class VerificationResponse implements Packet {

    private int sessionId;
    private String token;
    @Nullable
    private String reason;

    /**
     * An empty instance is meant to be filled by read.
     */
    public VerificationResponse() {
    }

    public VerificationResponse(int sessionId, String token, @Nullable String reason) {
        this.sessionId = sessionId;
        this.token = token;
        this.reason = reason;
    }

    public int getSessionId() {
        return this.sessionId;
    }

    public String getToken() {
        return this.token;
    }

    @Nullable
    public String getReason() {
        return this.reason;
    }

    @Override
    public void read(ByteBuf buf, int version) {
        this.sessionId = ByteBufCodec.readInt(buf);
        this.token = ByteBufCodec.readString(buf);
        this.reason = ByteBufCodec.readString(buf);
    }

    @Override
    public void write(ByteBuf buf, int version) {
        ByteBufCodec.writeInt(buf, this.sessionId);
        ByteBufCodec.writeString(buf, this.token);
        ByteBufCodec.writeString(buf, this.reason);
    }
}
