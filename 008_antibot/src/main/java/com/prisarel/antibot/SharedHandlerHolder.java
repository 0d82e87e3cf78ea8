/*
 * A sharable Netty inbound handler with no overrides, so it passes every event on unchanged;
 * loading it creates one static ChannelGuard2.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInboundHandlerAdapter;

@ChannelHandler.Sharable
public class SharedHandlerHolder extends ChannelInboundHandlerAdapter {
    private static final ChannelGuard2 instance;

    static { instance = new ChannelGuard2(); }
}
