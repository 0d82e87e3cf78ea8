/*
 * Concrete implementation of Marker9 with no members of its own.
 */
package com.prisarel.antibot;

public class MarkerBase3 implements Marker9 {
}
