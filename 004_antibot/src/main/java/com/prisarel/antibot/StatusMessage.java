/*
 * Carries one text message, which may be null, as a Packet: read fills it from a ByteBuf and write
 * serialises it with ByteBufReader's nullable-string helpers.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StatusMessage implements Packet {

    private String message;

    public StatusMessage(String message) {
        this.message = message;
    }

    public StatusMessage() {
    }

    @Override
    public void read(ByteBuf byteBuf, int i) {
        this.message = ByteBufReader.readNullableString(byteBuf);
    }

    @Override
    public void write(ByteBuf byteBuf, int i) {
        ByteBufReader.writeNullableString(byteBuf, this.message);
    }

    public String getMessage() {
        return message;
    }
}
