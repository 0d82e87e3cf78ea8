package com.prisarel.antibot;

/**
 * Single-method callback taking a packet object, so it works as a lambda target.
 */
public interface Callback2 {

    void accept(Object pkt);
}
