/*
 * Functional callback that receives one boolean result through done.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface BooleanCallback2 {

    void done(boolean value);

}
