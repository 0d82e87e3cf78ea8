/*
 * Functional callback that receives one boolean when an operation is done.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface BooleanCallback3 {

    void done(boolean enabled);

}
