/*
 * Builds an outgoing buffer by copying one of several prebuilt payloads, chosen by the packet
 * context's ordinal, followed by a shared suffix, into a fresh I/O buffer sized for both.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import javax.annotation.CheckReturnValue;

public class ByteBufComposer {

  private final String label;
  private final ByteBuf[] buffers;
  private final ByteBuf suffix;

  public String getLabel() {
    return label;
  }

  @CheckReturnValue
  public ByteBuf compose(Channel channel, PacketContext packetContext) {
    // buffers needs an entry for every PacketContext ordinal, or this lookup throws.
    ByteBuf buf = buffers[packetContext.ordinal()];
    ByteBuf composited = channel.alloc().ioBuffer(buf.readableBytes() + suffix.readableBytes());
    composited.writeBytes(buf.duplicate().retain());
    composited.writeBytes(suffix.duplicate().retain());
    return composited;
  }

  public ByteBufComposer(String label, ByteBuf[] buffers, ByteBuf suffix) {
    this.label = label;
    this.buffers = buffers;
    this.suffix = suffix;
  }
}
