package com.prisarel.antibot;

/**
 * Implements PluginListener2 with an empty body and adds no members of its own.
 */
public class NullHandler implements PluginListener2 {
}
