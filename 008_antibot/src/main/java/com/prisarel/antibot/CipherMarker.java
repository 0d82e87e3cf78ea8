/*
 * Marker type that implements PluginListener but has no members or behaviour of its own.
 */
package com.prisarel.antibot;

public class CipherMarker implements PluginListener
{}
