/*
 * Counts bytes crossing a channel. Inbound messages are sized and reported to the tracker's
 * recordHit, and outbound ones to recordMiss, before being passed on unchanged. One shared
 * instance, built by init from a context's tracker, is returned by getInstance, which gives null
 * until init runs.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.FileRegion;

@ChannelHandler.Sharable
public class AuthHandler extends ChannelDuplexHandler {

    final MetricsTracker tracker;
    static AuthHandler instance;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The size is taken before passing the message on, since a later handler may release the
        // buffer.
        tracker.recordHit(sizeOf(msg));
        super.channelRead(ctx, msg);
    }

    public static AuthHandler getInstance() {
        return instance;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        tracker.recordMiss(sizeOf(msg));
        super.write(ctx, msg, promise);
    }

    /**
     * Buffers and holders count their readable bytes, and a file region counts its count. Any
     * other message counts as 0.
     */
    private long sizeOf(Object object) {
        if (object instanceof ByteBuf) {
            return ((ByteBuf) object).readableBytes();
        } else if (object instanceof ByteBufHolder) {
            return ((ByteBufHolder) object).content().readableBytes();
        } else if (object instanceof FileRegion) {
            return ((FileRegion) object).count();
        } else {
            return 0L;
        }
    }

    AuthHandler(BungeeContext context) {
        tracker = context.getTracker();
    }

    public static void init(BungeeContext context) {
        instance = new AuthHandler(context);
    }
}
