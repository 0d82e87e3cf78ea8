/*
 * Netty channel initializer that appends the injector's serverInitializer handler to the end of
 * each new channel's pipeline.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

class PipelineInitializer extends ChannelInitializer<Channel> {

    final ChannelInjector holder;

    PipelineInitializer(ChannelInjector holder) {
        this.holder = holder;
    }

    @Override
    protected void initChannel(Channel channel) {
        ChannelPipeline pipeline = channel.pipeline();
        ChannelHandler[] handlers = new ChannelHandler[1];
        // Read from holder each time a channel is set up.
        handlers[0] = holder.serverInitializer;
        pipeline.addLast(handlers);
    }
}
