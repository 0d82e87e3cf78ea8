/*
 * Generic interface with one type parameter and no methods.
 */
package com.prisarel.antibot;

public interface Callback2<T> {
}
