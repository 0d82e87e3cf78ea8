/*
 * Empty public interface declaring no methods or constants.
 */
package com.prisarel.antibot;

public interface Marker5 {
}
