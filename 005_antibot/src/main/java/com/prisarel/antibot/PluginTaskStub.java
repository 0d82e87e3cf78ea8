/*
 * An empty public class in the antibot package, with no fields or methods.
 */
package com.prisarel.antibot;

public class PluginTaskStub {
}
