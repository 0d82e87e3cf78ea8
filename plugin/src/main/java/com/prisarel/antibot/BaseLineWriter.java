/*
 * Bare ResultValue implementation that holds a VarIntPacket config for subclasses.
 */
package com.prisarel.antibot;

public class BaseLineWriter
implements ResultValue {
    protected VarIntPacket config;
}
