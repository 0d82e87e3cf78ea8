/*
 * Marks a VarIntPacket-to-bytes Netty encoder as sharable across pipelines and exposes one shared
 * PacketEncoder6 instance.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class SharableEncoder extends MessageToByteEncoder<VarIntPacket> {

  public static PacketEncoder6 getInstance() {
    return PacketEncoder6.INSTANCE;
  }

  private SharableEncoder() {}
}
