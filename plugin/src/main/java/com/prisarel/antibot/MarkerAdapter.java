/*
 * Provides an empty implementation of Marker9, adding no members of its own.
 */
package com.prisarel.antibot;

public class MarkerAdapter implements Marker9 {
}
