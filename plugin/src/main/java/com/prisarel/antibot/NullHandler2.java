/*
 * Implements Marker9 without adding any fields or methods of its own.
 */
package com.prisarel.antibot;

public class NullHandler2 implements Marker9 {
}
