/*
 * Adds the owner's player initializer to each new channel's pipeline by putting it into a handler
 * array and appending that array.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

class PipelineInitializer6 extends ChannelInitializer<Channel> {

    static int handlerCount;
    static int handlerIndex;
    final NettyChannelInjector owner;

    @Override
    protected void initChannel(Channel channel) {
        ChannelPipeline pipeline = channel.pipeline();
        // With handlerCount 1 and handlerIndex 0, the array holds exactly the one initializer, so
        // addLast appends a single handler.
        ChannelHandler[] handlers = new ChannelHandler[handlerCount];
        handlers[handlerIndex] = this.owner.playerInitializer;
        pipeline.addLast(handlers);
    }

    PipelineInitializer6(NettyChannelInjector owner) {
        this.owner = owner;
    }

    static {
        // Reversing bit 31 gives 1 and reversing 0 gives 0; the static block runs at class load,
        // before any initChannel call can use these values.
        PipelineInitializer6.handlerCount = Integer.reverse(1 << 31);
        PipelineInitializer6.handlerIndex = Integer.reverse(0);
    }
}
