/*
 * Supplies a value whose type T each caller picks, unchecked.
 */
package com.prisarel.antibot;

public interface ValueSupplier {
    <T> T get();
}
