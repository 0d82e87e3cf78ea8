/*
 * Carries a channel id, a topic and a payload to and from a Netty buffer. Read and write use the
 * same order (id, topic, payload) and ignore the version argument.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The forced no-arg constructor leaves the strings null and the id zero until read fills them.
 */
@Getter
@NoArgsConstructor(force = true)
public class DataPacket implements PacketField {

    private String topic;

    private int channelId;

    private String payload;

    public DataPacket(int channelId, String topic, String payload) {
        this.channelId = channelId;
        this.topic = topic;
        this.payload = payload;
    }

    @Override
    public void read(ByteBuf buf, int version) {
        // The id takes three unsigned bytes, so only values from 0 to 16777215 survive a write and
        // read.
        channelId = buf.readUnsignedMedium();
        topic = ByteBufStrings.readString(buf);
        payload = ByteBufStrings.readString(buf);
    }

    @Override
    public void write(ByteBuf buf, int version) {
        buf.writeMedium(channelId);
        ByteBufStrings.writeString(buf, topic);
        ByteBufStrings.writeString(buf, payload);
    }
}
