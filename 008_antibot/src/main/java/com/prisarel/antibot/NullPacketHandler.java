/*
 * A class with no body compiles only because ConfigurableListener leaves nothing abstract, so it
 * keeps the interface's defaults.
 */
package com.prisarel.antibot;

public class NullPacketHandler implements ConfigurableListener {
}
