/*
 * Generic interface with no members, and any type argument is accepted.
 */
package com.prisarel.antibot;

public interface Callback3<T> {
}
