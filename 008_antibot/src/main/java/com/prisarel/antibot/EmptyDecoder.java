/*
 * Concrete PluginListener2 with no members of its own, so only inherited interface behavior
 * applies.
 */
package com.prisarel.antibot;

public class EmptyDecoder implements PluginListener2 {
}
