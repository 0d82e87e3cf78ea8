/*
 * Checked exception carrying only a message: it records no stack trace and ignores any cause,
 * which keeps it cheap to create.
 */
package com.prisarel.antibot;

public class StacklessException2 extends Exception {
   public StacklessException2(String message) {
      super(message);
   }

   @Override
   public synchronized Throwable fillInStackTrace() {
      return this;
   }

   @Override
   public synchronized Throwable initCause(Throwable cause) {
      // Returns this without storing the cause, so getCause stays null.
      return this;
   }
}
