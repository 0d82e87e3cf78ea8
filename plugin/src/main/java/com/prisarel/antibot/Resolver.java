/*
 * Declares one generic method whose return type each caller infers.
 */
package com.prisarel.antibot;

public interface Resolver {
    <T> T resolve();
}
