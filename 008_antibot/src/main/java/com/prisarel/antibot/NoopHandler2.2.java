/*
 * Implements PluginListener2 with an empty body and declares no members of its own.
 */
package com.prisarel.antibot;

public class NoopHandler2 implements PluginListener2 {}
