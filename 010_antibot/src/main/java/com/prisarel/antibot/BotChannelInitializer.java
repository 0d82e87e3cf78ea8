/*
 * Appends the settings' childInitializer to each new channel's pipeline, placing it in an array
 * whose size and slot come from two static rotated constants.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

class BotChannelInitializer extends ChannelInitializer<Channel> {

    /**
     * The form (x >>> n) | (x << -n) rotates x right by n mod 32 bits.
     */
    private static int handlerCount = (2 >>> 225) | (2 << -225);

    final PipelineInjector2 settings;

    private static int handlerIndex = (0 >>> 251) | (0 << -251);
    BotChannelInitializer(PipelineInjector2 settings) {
        this.settings = settings;
    }

    @Override
    protected void initChannel(Channel channel) {
        ChannelPipeline pipeline = channel.pipeline();
        ChannelHandler[] handlers = new ChannelHandler[handlerCount];
        handlers[handlerIndex] = settings.childInitializer;
        // Adds the array's handlers to the pipeline's tail in array order.
        pipeline.addLast(handlers);
    }
}
