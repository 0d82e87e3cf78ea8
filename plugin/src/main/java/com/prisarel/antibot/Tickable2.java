/*
 * Interface whose tick does nothing by default, so implementers override it only when they need
 * per-tick work.
 */
package com.prisarel.antibot;

public interface Tickable2 {

    default void tick() {

    }

}
