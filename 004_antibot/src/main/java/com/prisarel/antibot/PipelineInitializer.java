/*
 * A Netty channel initializer that appends the owning AntiBotManager's serverInitializer to each
 * new channel's pipeline, and adds nothing else.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

class PipelineInitializer extends ChannelInitializer<Channel> {

    /**
     * This evaluates to 0, the array's first slot.
     */
    private static int handlerIndex = (0b00000000_00000000_00000000_00000000 >>> 48 | 0b00000000_00000000_00000000_00000000 << ~48 + 1) & -1;
    /**
     * This evaluates to 1. 16 >>> 4 is 1 and 16 << 28 overflows to 0, so the array has room for
     * one handler.
     */
    private static int handlerCount = 0b00000000_00000000_00000000_00010000 >>> 100 | 0b00000000_00000000_00000000_00010000 << -100;

    final AntiBotManager owner;
    @Override
    protected void initChannel(Channel ch) {
        ChannelPipeline pipeline = ch.pipeline();
        ChannelHandler[] handlerArray = new ChannelHandler[handlerCount];

        // handlerIndex must stay below handlerCount, or this store throws
        // ArrayIndexOutOfBoundsException.
        handlerArray[handlerIndex] = owner.serverInitializer;

        pipeline.addLast(handlerArray);
    }

    PipelineInitializer(AntiBotManager owner) {
        this.owner = owner;
    }

}
