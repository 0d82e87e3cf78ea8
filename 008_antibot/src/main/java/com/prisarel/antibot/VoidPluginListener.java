/*
 * Adds no members of its own to what VelocityListener3 declares.
 */
package com.prisarel.antibot;

public class VoidPluginListener
        implements VelocityListener3 {
}
