/*
 * Netty channel initializer that appends the injector's pipelineInitializer handler to the end of
 * each new channel's pipeline.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

class PipelineInitializer extends ChannelInitializer<Channel> {

    final ChannelInjector injector;

    PipelineInitializer(ChannelInjector injector) {
        this.injector = injector;
    }

    /**
     * Evaluates to 0: a shift by 158 acts as a shift by 158 mod 32 = 30, and any shift of 0 stays
     * 0.
     */
    private static int handlerIndex = (0 >>> 158 | 0 << -158);
    /**
     * Reversing Integer.MIN_VALUE moves its single set bit 31 to bit 0, giving 1.
     */
    private static int handlerCount = Integer.reverse(Integer.MIN_VALUE);

    @Override
    protected void initChannel(Channel chnnl) {
        ChannelPipeline pipeline = chnnl.pipeline();
        // With a count of 1 and an index of 0, this array holds exactly the one handler that
        // addLast appends.
        ChannelHandler[] handlers = new ChannelHandler[handlerCount];
        handlers[handlerIndex] = this.injector.pipelineInitializer;
        pipeline.addLast(handlers);
    }
}
