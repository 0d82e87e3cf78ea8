/*
 * Functional interface whose single method supplies a Marker9 result.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ResultSupplier {   Marker9 result(); }
