/*
 * Declares a class that implements PluginListener without adding any members.
 */
package com.prisarel.antibot;

public class MarkerImpl implements PluginListener {
}
