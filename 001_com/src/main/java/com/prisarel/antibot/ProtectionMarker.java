/*
 * Declares no members; it exists only to implement CountedValue.
 */
package com.prisarel.antibot;

public class ProtectionMarker implements CountedValue {}
