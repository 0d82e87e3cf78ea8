/*
 * Declares one generic method whose caller chooses the returned type.
 */
package com.prisarel.antibot;

public interface ValueProvider3 {

    <T> T resolve();
}
