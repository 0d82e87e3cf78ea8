/*
 * Wraps an existing Netty channel initializer. Each new channel first receives the session's
 * injection, then the wrapped initializer, and then the guard handler at the head of the pipeline.
 * If adding the guard throws, the channel is disconnected and closed and the session is shut down.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;

import java.util.NoSuchElementException;

public class PipelineGuardInitializer
implements ChannelInitListener {
    private ChannelHandler handler;
    private ConnectionFilter3 session;

    public PipelineGuardInitializer(ChannelHandler guardHandler, ConnectionFilter3 session) {
        this.handler = guardHandler;
        this.session = session;
    }

    public ChannelInitializer<Channel> getInitializer(ChannelInitializer<Channel> channelInitializer) {
        return new ChannelInitializer<Channel>(){

            protected void initChannel(Channel channel) {
                PipelineGuardInitializer.this.session.getProm().inject(channel);
                channel.pipeline().addLast(channelInitializer);
                try {
                    // addFirst places the guard ahead of every handler the wrapped initializer
                    // adds, so inbound data reaches it first.
                    channel.pipeline().addFirst(PipelineGuardInitializer.this.handler);
                }
                catch (NoSuchElementException | NullPointerException | IllegalArgumentException e) {
                    // On failure the channel is dropped, and shutdown affects the whole session,
                    // not just this channel.
                    channel.disconnect();
                    channel.close();
                    PipelineGuardInitializer.this.session.shutdown();
                }
            }
        };
    }
}
