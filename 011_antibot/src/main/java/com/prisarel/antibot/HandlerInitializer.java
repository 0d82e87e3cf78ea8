/*
 * A Netty channel initializer that adds the frontInitializer handler from its ChannelInjector to
 * the end of each new channel's pipeline.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

class HandlerInitializer extends ChannelInitializer<Channel> {

    private static int firstValue = Integer.reverse(Integer.MIN_VALUE);
    final ChannelInjector config;
    private static int zeroOffset = (0 >>> 21 | 0 << -21) & ~0;

    @Override
    protected void initChannel(Channel channel) {
        ChannelPipeline pipeline = channel.pipeline();
        // Reversing the bits of Integer.MIN_VALUE gives 1, so the array has one slot, and
        // zeroOffset works out to 0, so that slot gets filled.
        ChannelHandler[] handlers = new ChannelHandler[firstValue];
        handlers[zeroOffset] = this.config.frontInitializer;
        pipeline.addLast(handlers);
    }

    HandlerInitializer(ChannelInjector config) {
        this.config = config;
    }
}
