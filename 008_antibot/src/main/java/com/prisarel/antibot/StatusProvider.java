package com.prisarel.antibot;

/**
 * Extends StatusBase; implementations decide what refresh and isPending mean.
 */
public interface StatusProvider extends StatusBase {
    int getStatus();
    void refresh();
    boolean isPending();
}
