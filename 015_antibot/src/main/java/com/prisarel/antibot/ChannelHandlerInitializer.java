/*
 * Netty initializer that appends the holder's channelHandler to the end of each new channel's
 * pipeline, so every channel gets that same handler instance.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

class ChannelHandlerInitializer extends ChannelInitializer<Channel> {

    final AntiBotPlugin2 holder;

    ChannelHandlerInitializer(AntiBotPlugin2 holder) {
        this.holder = holder;
    }

    @Override
    protected void initChannel(Channel ch) {
        ChannelPipeline pipeline = ch.pipeline();
        pipeline.addLast(holder.channelHandler);
    }
}
