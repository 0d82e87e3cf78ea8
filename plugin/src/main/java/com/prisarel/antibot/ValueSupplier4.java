/*
 * Single generic getter whose returned type T the caller chooses unchecked.
 */
package com.prisarel.antibot;

public interface ValueSupplier4 {
    <T> T get();
}
