/*
 * Empty interface; implementing it adds no methods.
 */
package com.prisarel.antibot;

public interface Tagged2 {
}
