/*
 * Adds a handler to the pipeline of every channel Netty opens, taking the handler from the owning
 * plugin's playerInitializer field. The handler goes into an array whose length is handlerCount,
 * at position handlerIndex, and the whole array is passed to addLast.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

class PlayerChannelInitializer6 extends ChannelInitializer<Channel> {

    /**
     * Must be set before Netty calls initChannel, since initChannel reads playerInitializer from
     * it.
     */
    AntiBotPlugin owner;

    private static int handlerCount;
    private static int handlerIndex;

    @Override
    protected void initChannel(Channel channel) {
        ChannelPipeline pipeline = channel.pipeline();
        // Slots other than handlerIndex stay null; handlerIndex must be below handlerCount or the
        // store throws ArrayIndexOutOfBoundsException.
        ChannelHandler[] handlers = new ChannelHandler[handlerCount];
        handlers[handlerIndex] = this.owner.playerInitializer;
        pipeline.addLast(handlers);
    }

}
