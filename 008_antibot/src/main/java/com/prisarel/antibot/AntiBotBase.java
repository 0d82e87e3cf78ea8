package com.prisarel.antibot;

/**
 * Empty and concrete, so ConfigurableListener must declare no abstract methods.
 */
public class AntiBotBase implements ConfigurableListener {
}
