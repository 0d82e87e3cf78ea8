/*
 * Declares one generic method whose caller chooses the returned type T at each call.
 */
package com.prisarel.antibot;

public interface ValueSupplier {
    <T> T supply();
}
