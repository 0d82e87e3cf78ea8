package com.prisarel.antibot;

/**
 * Declares one no-argument action, run through execute.
 */
public interface Tickable {
    public void execute();
}
