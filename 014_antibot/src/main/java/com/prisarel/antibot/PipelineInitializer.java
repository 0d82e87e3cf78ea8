/*
 * For each new channel, Netty calls initChannel once, and initChannel adds the host's
 * connectionInitializer to that channel's pipeline. The handler is placed at a fixed static index
 * in an array whose length is handlerCount.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

class PipelineInitializer extends ChannelInitializer<Channel> {

    @Override
    protected void initChannel(Channel channel) {
        ChannelPipeline pipeline = channel.pipeline();
        ChannelHandler[] handlers = new ChannelHandler[handlerCount];
        handlers[index] = host.connectionInitializer;
        // addLast with an array adds handlers in array order and stops at the first null slot, so
        // connectionInitializer is added only if no empty slot comes before index.
        pipeline.addLast(handlers);
    }

    PipelineInitializer(AntiBotHandler host) {
        this.host = host;
    }

    final AntiBotHandler host;

    private static int handlerCount = Integer.reverse(0x80000000);

    private static int index;

    static {
        index = Integer.reverse(0);
    }
}
