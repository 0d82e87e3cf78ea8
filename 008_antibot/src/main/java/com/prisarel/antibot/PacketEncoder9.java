/*
 * A Netty encoder for VarIntPacket messages. It is marked sharable, so one instance can sit in
 * many channel pipelines. That means it must not keep any per-channel state. encode hands each
 * message to writeMessage with the same context and output buffer, and encodeMessage lets the
 * message write its own bytes.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class PacketEncoder9 extends MessageToByteEncoder<VarIntPacket> {

    /**
     * Created once in the static initializer and handed out by getInstance, so callers share a
     * single object.
     */
    private static final PacketEncoder6 instance;

    static {
        instance = new PacketEncoder6();
    }

    public static PacketEncoder6 getInstance() {
        return instance;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, VarIntPacket msg, ByteBuf out) {
        ((PacketEncoder6) (Object) this).writeMessage(ctx, msg, out);
    }

    /**
     * The message serialises itself, so the wire layout is defined by each VarIntPacket.
     */
    protected void encodeMessage(ChannelHandlerContext ctx, VarIntPacket msg, ByteBuf out) {
        msg.write(out);
    }
}
