/*
 * One generic method; each caller's context picks the returned type T.
 */
package com.prisarel.antibot;

public interface ValueSupplier {

    <T> T supply();
}
