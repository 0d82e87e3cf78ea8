package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class KeyedWriter {
   private final ComponentWriter writer;
   protected final String key;

   public KeyedWriter(String key, ComponentWriter writer) {
      this.key = key;
      this.writer = writer;
   }

   public void write(ByteBuf buf, PacketBufferType type) {
      this.writer.write(buf, type, this.key);
   }
}
