/*
 * Implements VelocityListener3 and declares no members of its own.
 */
package com.prisarel.antibot;

public class DefaultAdapter implements VelocityListener3 {
}
