/*
 * Settings access plus applyLevel, which casts to TunableImpl (ClassCastException otherwise) and
 * forwards the level.
 */
package com.prisarel.antibot;

public interface Tunable {

    AntiBotLoader getSettings();

    default void applyLevel(int level) {
        ((TunableImpl) this).getDelegate().applyLevel(level);
    }

}
