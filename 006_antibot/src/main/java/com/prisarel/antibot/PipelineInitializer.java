/*
 * Adds the plugin's single shared channel handler to the end of each new Netty channel's pipeline.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
class PipelineInitializer extends ChannelInitializer<Channel> {

    final AntiBotPlugin3 handler;

    @Override
    protected void initChannel(Channel channel) {
        ChannelPipeline pipeline = channel.pipeline();
        // The same handler instance goes into every pipeline, and Netty accepts this only for
        // handlers marked sharable.
        pipeline.addLast(new ChannelHandler[]{handler.channelHandler});
    }
}
