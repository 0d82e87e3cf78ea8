/*
 * Pairs a MatchPattern with an integer priority, both set once in the constructor and read through
 * getters; the class is typed as a StringProvider.
 */
package com.prisarel.antibot;

public class PatternBinding
implements StringProvider {
    private final int priority;
    private final MatchPattern pattern;

    public int getPriority() {
        return this.priority;
    }

    public MatchPattern getPattern() {
        return this.pattern;
    }

    public PatternBinding(MatchPattern pattern, int priority) {
        this.pattern = pattern;
        this.priority = priority;
    }
}
