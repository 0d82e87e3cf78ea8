package com.prisarel.antibot;

/**
 * Adds no members and serves only as a Marker9 type.
 */
public class EmptyHandler2 implements Marker9 {
}
