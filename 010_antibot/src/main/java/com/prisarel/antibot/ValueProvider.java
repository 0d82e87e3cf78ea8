/*
 * Supplies a value whose type each caller chooses through generic inference.
 */
package com.prisarel.antibot;

public interface ValueProvider {
   <T> T provide();
}
