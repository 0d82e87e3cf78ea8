/*
 * Declares accessors for related components plus the close, reset and flush operations that
 * implementers supply.
 */
package com.prisarel.antibot;

public interface ResourceHolder {
   void close();

   PacketCodec getCache();

   PathProvider[] getEntries();

   void reset();

   NameResolver getSettings();

   ProjectInfo getState();

   MessageSink4 getHandler();

   void flush();

   TaskScheduler5 getOptions();
}
