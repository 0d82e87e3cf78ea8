/*
 * Netty initializer that appends the plugin's channelHandler to the end of each new channel's
 * pipeline, passing the same instance to every channel.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;

class PlayerInitializer extends ChannelInitializer<Channel> {

   final AntiBotPlugin plugin;

   PlayerInitializer(final AntiBotPlugin plugin) {
      this.plugin = plugin;
   }

   protected void initChannel(final Channel channel) {
      channel.pipeline().addLast(new ChannelHandler[]{plugin.channelHandler});
   }
}
