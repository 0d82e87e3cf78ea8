package com.prisarel.antibot;

/**
 * Extends Supplier2; implementations decide what refresh and isPending mean.
 */
public interface StatusProvider extends Supplier2 {
    int getStatus();
    void refresh();
    boolean isPending();
}
