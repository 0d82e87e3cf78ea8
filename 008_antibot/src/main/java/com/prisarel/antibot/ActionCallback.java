/*
 * Empty callback type; it declares no members of its own.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ActionCallback {
}
