/*
 * Declares a class that implements Marker, adding no members.
 */
package com.prisarel.antibot;

public class CanvasRenderer implements Marker {
}
