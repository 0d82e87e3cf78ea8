/*
 * Adds no members of its own, so implementers take on only MessageHandler's contract.
 */
package com.prisarel.antibot;

public interface ChannelHandler2 extends MessageHandler {}
