/*
 * Puts one handler, the owner's channelHandler, at the end of each new channel's pipeline, using
 * an array size and slot set from static fields when the class loads.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

class PipelineInitializer extends ChannelInitializer<Channel> {

    AntiBotPlugin config;

    private static int handlerCount;
    private static int handlerIndex;

    static {
        // Integer.reverse moves bit 31 to bit 0, so the handler count is 1; reversing 0 gives slot
        // 0, the array's only slot.
        PipelineInitializer6.handlerCount = Integer.reverse(Integer.MIN_VALUE);
        PipelineInitializer6.handlerIndex = Integer.reverse(0);
    }

    // Adds the owner's handler to the new channel's pipeline
    @Override
    protected void initChannel(Channel channel) {
        ChannelPipeline pipeline = channel.pipeline();
        ChannelHandler[] handlers = new ChannelHandler[PipelineInitializer6.handlerCount];
        handlers[PipelineInitializer6.handlerIndex] = ((PipelineInitializer6) (Object) this).owner.channelHandler;
        pipeline.addLast(handlers);
    }
}
