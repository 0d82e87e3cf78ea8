/*
 * Marker interface with no methods.
 */
package com.prisarel.antibot;

public interface Marker17 {
}
