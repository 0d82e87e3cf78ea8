package com.prisarel.antibot;

/**
 * An empty interface; implementing it adds a type but no methods.
 */
public interface ProtocolTag {
}
