package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

/**
 * Initializes a Netty channel pipeline with the injector's connection handler
 */
class ChannelHandlerInitializer extends ChannelInitializer<Channel> {

    private static int handlerIndex = Integer.reverse(0x00);
    final ChannelInjector holder;
    private static int handlerCount = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Creates a new initializer with the given injector holder
     */
    ChannelHandlerInitializer(ChannelInjector holder) {
        this.holder = holder;
    }

    @Override
    protected void initChannel(Channel channel) {
        ChannelPipeline pipeline = channel.pipeline();
        ChannelHandler[] handlers = new ChannelHandler[handlerCount];
        handlers[handlerIndex] = holder.connectionHandler;
        pipeline.addLast(handlers);
    }
}
