/*
 * One generic method; each caller picks the result type it receives.
 */
package com.prisarel.antibot;

public interface ValueProvider {
    <T> T resolve();
}
