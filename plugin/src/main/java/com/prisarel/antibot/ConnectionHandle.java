package com.prisarel.antibot;

/**
 * Extends MessageSink4 without adding any members.
 */
public interface ConnectionHandle extends MessageSink4 {

}
