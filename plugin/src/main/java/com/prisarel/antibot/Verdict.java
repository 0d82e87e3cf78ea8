package com.prisarel.antibot;

/**
 * What BungeeContext.pickVerdict decided about the current traffic; NONE while nothing stands out.
 */
public enum Verdict {
    NONE,
    MISSES_AND_ATTEMPTS,
    MISSES,
    ATTEMPTS,
    FLAGS,
    REQUESTS,
    JOINS_AND_RETRIES,
    JOINS,
    RETRIES,
    MOSTLY_PENDING,
    HITS_AND_LEAVES,
    HITS;

    public String getName() {
        return name();
    }

    public boolean isEnabled() {
        return this != NONE;
    }
}
