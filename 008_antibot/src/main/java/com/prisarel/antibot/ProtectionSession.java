package com.prisarel.antibot;

/**
 * Contract for a protection session: start, flush, refresh and stop it, read its five
 * collaborators, and test a string with matches.
 */
public interface ProtectionSession {
   void start();

   void flush();

   void stop();

   void refresh();

   TaskScheduler5 getResult();

   MessageCodec getState();

   NameResolver getCounter();

   MessageSink4 getConfig();

   MessageSink4 getSettings();

   boolean matches(String input);
}
