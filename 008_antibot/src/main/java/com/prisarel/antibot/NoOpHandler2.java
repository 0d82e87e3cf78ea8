/*
 * A concrete listener with no members of its own, so all its behaviour comes from
 * PluginListener2's default methods.
 */
package com.prisarel.antibot;

public class NoOpHandler2 implements PluginListener2 {

}
