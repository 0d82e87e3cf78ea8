/*
 * When Netty initializes a channel, appends the handler held by the owning ChannelInjector2 to the
 * end of that channel's pipeline. The handler is passed in an array whose size and slot come from
 * the static fields.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

class PipelineInitializer extends ChannelInitializer<Channel> {

   final ChannelInjector2 owner;
   private static int handlerIndex;
   private static int handlerCount = Integer.reverse(Integer.MIN_VALUE);

   static {
      handlerIndex = Integer.reverse(0);
   }

   PipelineInitializer(ChannelInjector2 owner) {
      this.owner = owner;
   }

   @Override
   protected void initChannel(Channel channel) {
      ChannelPipeline pipeline = channel.pipeline();
      ChannelHandler[] handlers = new ChannelHandler[handlerCount];
      // Any slot left null ends pipeline.addLast early. If owner.handler is the same instance for
      // many channels, Netty requires it to be marked @Sharable.
      handlers[handlerIndex] = this.owner.handler;
      pipeline.addLast(handlers);
   }
}
