/*
 * A public class that implements Marker9 and declares no members of its own.
 */
package com.prisarel.antibot;

public class MarkerImpl2 implements com.prisarel.antibot.Marker9 {
}
