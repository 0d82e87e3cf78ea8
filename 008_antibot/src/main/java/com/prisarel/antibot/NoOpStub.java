/*
 * Declares a public PluginListener implementation whose body adds no fields or methods.
 */
package com.prisarel.antibot;

public class NoOpStub implements PluginListener {
}
