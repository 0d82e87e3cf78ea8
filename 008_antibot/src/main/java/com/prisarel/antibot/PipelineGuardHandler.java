package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Closes the connection on read when its pipeline has no {@link AuthHandler}.
 */
@ChannelHandler.Sharable
public class PipelineGuardHandler extends ChannelInboundHandlerAdapter {

    private static final PipelineGuardHandler instance = new PipelineGuardHandler();

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The pipeline is checked on every read, not only the first.
        if (ctx.channel().pipeline().get(AuthHandler.class) == null) {
            ctx.close();
        }
    }
}
