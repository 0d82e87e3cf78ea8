package com.prisarel.antibot;

/**
 * Plain holder. Getters return the stored array references, so callers and this record share them.
 */
public class SessionRecord {
    TimedCounter[] ranges;
    TimedCounter[] patterns;
    TimedCounter[] fallbacks;
    long timestamp;
    String label;
    int kindId;
    TimedCounter[] primary;
    boolean flagged;
    int level;
    String name;
    int order;
    long createdAt;

    public TimedCounter[] getFallbacks() {
        return fallbacks;
    }

    public int getLevel() {
        return level;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Parameter order differs from field order. createdAt and timestamp are both long, and order
     * and level are both int, so swapped arguments still compile.
     */
    public SessionRecord(int kindId, String name, String label, boolean flagged, int order, int level, TimedCounter[] primary, TimedCounter[] ranges, TimedCounter[] fallbacks, TimedCounter[] patterns, long createdAt, long timestamp) {
        this.kindId = kindId;
        this.name = name;
        this.label = label;
        this.flagged = flagged;
        this.order = order;
        this.level = level;
        this.primary = primary;
        this.ranges = ranges;
        this.fallbacks = fallbacks;
        this.patterns = patterns;
        this.createdAt = createdAt;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public TimedCounter[] getPrimary() {
        return primary;
    }

    public TimedCounter[] getRanges() {
        return ranges;
    }

    public TimedCounter[] getPatterns() {
        return patterns;
    }

    public String getLabel() {
        return label;
    }

    public int getOrder() {
        return order;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public int getKindId() {
        return kindId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
