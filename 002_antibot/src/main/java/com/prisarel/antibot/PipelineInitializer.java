/*
 * Sets up each new channel by adding the handler held in the injector's cipherKey field to the end
 * of its pipeline.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

class PipelineInitializer extends ChannelInitializer<Channel> {

    final ChannelInjector handlerSource;

    private static int i = (262144 >>> 242 | 262144 << 14) & ~0;

    private static int j = Integer.reverse(0);

    PipelineInitializer(ChannelInjector source) {
        this.handlerSource = source;
    }

    @Override
    protected void initChannel(Channel c) {
        ChannelPipeline p = c.pipeline();
        // The array length comes from i and the slot index from j, so j must stay inside the
        // array; addLast receives the whole array in order.
        ChannelHandler[] arrayOfChannelHandler = new ChannelHandler[i];
        arrayOfChannelHandler[j] = handlerSource.cipherKey;
        p.addLast(arrayOfChannelHandler);
    }
}
