/*
 * Declares an empty interface with no methods.
 */
package com.prisarel.antibot;

public interface Disposable2 {
}
