package com.prisarel.antibot;

/**
 * A Tunable that passes applyLevel on to the Tunable it wraps.
 */
public interface TunableImpl extends Tunable {
    Tunable getDelegate();
}
