package com.prisarel.antibot;

/**
 * Empty and concrete, so PluginListener6 must declare no abstract methods.
 */
public class AntiBotBase implements PluginListener6 {
}
