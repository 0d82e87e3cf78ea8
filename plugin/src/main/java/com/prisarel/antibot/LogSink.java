/*
 * Logging contract: error and warn take a throwable, while info and debug take text only.
 */
package com.prisarel.antibot;

public interface LogSink extends Supplier2 {

   void error(String message, Throwable throwable);

   void warn(String message, Throwable throwable);

   void info(String message);

   void debug(String message);
}
