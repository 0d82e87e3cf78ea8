/*
 * Single-method interface that yields an AddressResult, so a lambda can supply it.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ResultSupplier {

        AddressResult result();
}
