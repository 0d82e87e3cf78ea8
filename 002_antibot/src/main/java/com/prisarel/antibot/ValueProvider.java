/*
 * Declares one getter whose generic result type each caller chooses through inference.
 */
package com.prisarel.antibot;

public interface ValueProvider {
    <T> T getValue();
}
