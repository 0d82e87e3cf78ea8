/*
 * Forwards writeValue to writeInt on the delegate; implementors must also be ConnectionContext.
 */
package com.prisarel.antibot;

public interface IntWriteDelegate {
   
   default void writeValue(int value) {
      ((ConnectionContext)this).getDelegate().writeInt(value);
   }
}
