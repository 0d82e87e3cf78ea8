/*
 * Carries one bot-check result: an attempt number, a verdict and a message. These are encoded as a
 * VarInt, one byte with the verdict's ordinal, and a string, and read consumes them in the same
 * order that write emits them.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class BotCheckPacket implements Packet2 {

    private String message;
    private ResponseType verdict;
    private int attempt;

    public int getAttempt() {
        return attempt;
    }

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        ByteBufCodec.writeVarInt(buf, attempt);
        // The verdict travels as its ordinal in one byte and is rebuilt by
        // ResponseType.fromOrdinal.
        buf.writeByte(verdict.ordinal());
        ByteBufCodec.writeString(buf, this.message);
    }

    public String getMessage() {
        return message;
    }

    /**
     * Leaves the fields unset until read fills them.
     */
    public BotCheckPacket() {
    }

    public ResponseType getVerdict() {
        return verdict;
    }

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        this.attempt = ByteBufCodec.readVarInt(buf);
        this.verdict = ResponseType.fromOrdinal(buf.readByte());
        this.message = ByteBufCodec.readDefaultString(buf);
    }

    public BotCheckPacket(int attempt, ResponseType verdict, String message) {
        this.attempt = attempt;
        this.verdict = verdict;
        this.message = message;
    }
}
