/*
 * Empty interface; implementing types gain no methods from it.
 */
package com.prisarel.antibot;

public interface Marker {
}
