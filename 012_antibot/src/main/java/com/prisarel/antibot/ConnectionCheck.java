/*
 * Declares an empty interface that adds no methods or constants to the types implementing it.
 */
package com.prisarel.antibot;

public interface ConnectionCheck {
}
