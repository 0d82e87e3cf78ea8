package com.prisarel.antibot;

public class ConnectionProfile {
    TimedCounter[] parents;
    boolean active;
    long timestamp;
    String name;
    TimedCounter[] povertyNodes;
    int sequence;
    TimedCounter[] doubleNodes;
    String label;
    TimedCounter[] nodes;
    int count;
    long startTime;
    int priority;

    public long getTimestamp() {
        return timestamp;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

    public ConnectionProfile(
            int count,
            String name,
            String label,
            boolean active,
            int sequence,
            int priority,
            TimedCounter[] doubleNodes,
            TimedCounter[] povertyNodes,
            TimedCounter[] parents,
            TimedCounter[] nodes,
            long startTime,
            long timestamp) {
        this.count = count;
        this.name = name;
        this.label = label;
        this.active = active;
        this.sequence = sequence;
        this.priority = priority;
        this.doubleNodes = doubleNodes;
        this.povertyNodes = povertyNodes;
        this.parents = parents;
        this.nodes = nodes;
        this.startTime = startTime;
        this.timestamp = timestamp;
    }

    public boolean isActive() {
        return this.active;
    }

    public String getLabel() {
        return this.label;
    }

    public int getSequence() {
        return this.sequence;
    }

    public TimedCounter[] getNodes() {
        return this.nodes;
    }

    public int getPriority() {
        return this.priority;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public TimedCounter[] getLeftChildren() {
        return this.povertyNodes;
    }

    public TimedCounter[] getRightChildren() {
        return this.doubleNodes;
    }

    public TimedCounter[] getParents() {
        return this.parents;
    }
}
