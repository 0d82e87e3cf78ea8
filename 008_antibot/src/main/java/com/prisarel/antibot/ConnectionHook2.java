/*
 * Hook with an optional start callback, a state getter and a handler that writes output.
 */
package com.prisarel.antibot;

public interface ConnectionHook2 {

    default void onStart() {
    }

    ConnectionState getHandler();

    void handle(ByteWriter out);

}
