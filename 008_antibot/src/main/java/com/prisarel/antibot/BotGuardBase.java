/*
 * Declares a public class that implements StringPacketFactory and adds no members of its own.
 */
package com.prisarel.antibot;

public class BotGuardBase implements StringPacketFactory {}
