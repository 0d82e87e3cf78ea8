/*
 * Wraps a Netty channel to send ByteWriter packets and to expose its pipeline and remote address.
 * sendPacket writes at once when called on the channel's event loop; otherwise it hands the write
 * to that loop, so writes run on the loop thread. Both paths flush and push write failures into
 * the pipeline. When a callback is given, it gets a Boolean for success once the write completes.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoop;
import io.netty.util.concurrent.Future;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.function.Consumer;

import javax.annotation.Nullable;

public class ChannelWrapper3 {

    final Channel channel;

    public ChannelWrapper3(Channel ch) {
        this.channel = ch;
    }

    public void sendPacket(ByteWriter packet, @Nullable Consumer<Boolean> callback) {
        // A packet for a missing or inactive channel is dropped silently, and the callback is
        // never called.
        if (channel == null || !channel.isActive()) {
            return;
        }

        EventLoop loop = channel.eventLoop();
        if (loop.inEventLoop()) {
            ChannelFuture future = channel.writeAndFlush(packet);
            // FIRE_EXCEPTION_ON_FAILURE sends a failed write's cause through the pipeline as an
            // exception event, so the failure is not lost.
            future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
            if (callback != null) {
                future.addListener(f -> notifyCallback(callback, f));
            }
        } else {
            loop.execute(() -> writePacket(packet, callback));
        }
    }

    private void writePacket(ByteWriter packet, Consumer callback) {
        // Checked again because the channel may close between scheduling this task and running it.
        // If it has closed, the packet and the callback are dropped without notice.
        if (channel.isActive()) {
            ChannelFuture future = this.channel.writeAndFlush(packet);
            future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
            if (callback != null) {
                future.addListener(f -> completeCallback(callback, f));
            }
        }
    }

    private static void completeCallback(Consumer callback, Future future) {
        // isSuccess is false for a write that failed and also for one that was cancelled.
        Boolean result = future.isSuccess();
        callback.accept(result);
    }

    @Override
    public String toString() {
        return getRemoteAddress().toString();
    }

    public InetSocketAddress getInetAddress() {
        // The cast needs the remote address to be an InetSocketAddress. Any other address type
        // throws ClassCastException.
        return (InetSocketAddress) getRemoteAddress();
    }

    public ChannelPipeline getPipeline() {
        return channel.pipeline();
    }

    public Channel getChannel() {
        return channel;
    }

    public void sendPacketWithoutCallback(ByteWriter packet) {
        sendPacket(packet, null);
    }

    private static void notifyCallback(Consumer callback, Future future) {
        Boolean result = future.isSuccess();
        callback.accept(result);
    }

    public SocketAddress getRemoteAddress() {
        return channel.remoteAddress();
    }
}
