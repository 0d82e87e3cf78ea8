package com.prisarel.antibot;

// exception that skips stack trace capture and ignores causes
public class LightweightException5 extends Exception {
   @Override
   public synchronized Throwable fillInStackTrace() {
      return this;
   }

   @Override
   public synchronized Throwable initCause(Throwable cause) {
      return this;
   }
}
