/*
 * When a channel is set up, appends the injector's login handler to its pipeline through an array
 * whose size and slot come from the two static fields.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

class ChannelPipelineInitializer extends ChannelInitializer<Channel> {

    private static int HANDLER_COUNT = (131072 >>> 177 | 131072 << ~177 + 1) & ~0;
    private static int HANDLER_INDEX = Integer.reverse(0);
    final ChannelInjector handlerFactory;

    ChannelPipelineInitializer(ChannelInjector channelInjector) {
        this.handlerFactory = channelInjector;
    }

    protected void initChannel(Channel ch) {
        ChannelPipeline pipeline = ch.pipeline();
        // HANDLER_INDEX must stay below HANDLER_COUNT, or the store on the next line throws
        // ArrayIndexOutOfBoundsException.
        ChannelHandler[] handlers = new ChannelHandler[HANDLER_COUNT];
        handlers[HANDLER_INDEX] = handlerFactory.loginInitializer;
        pipeline.addLast(handlers);
    }

}
