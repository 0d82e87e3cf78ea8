/*
 * Implements Feature with a single private boolean active flag, which defaults to false.
 */
package com.prisarel.antibot;

public class ConnectionState4 implements Feature {
    private boolean active;
}
