/*
 * Netty encoder that has each VarIntPacket write itself into the outgoing buffer. The private
 * constructor means getInstance returns the only instance, which the Sharable annotation allows to
 * be reused across pipelines.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class SingletonEncoder extends MessageToByteEncoder<VarIntPacket> {

    private static final SingletonEncoder instance = new SingletonEncoder();

    public static SingletonEncoder getInstance() {
        return instance;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, VarIntPacket msg, ByteBuf out) {
        writeMessage(ctx, msg, out);
    }

    protected void writeMessage(ChannelHandlerContext ctx, VarIntPacket msg, ByteBuf out) {
        msg.write(out);
    }

    private SingletonEncoder() {
    }

}
