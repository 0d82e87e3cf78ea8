/*
 * Carries one session's data: two identifying strings, an enabled flag, three dimension ints, two
 * long time values and four JoinAttempt arrays. The constructor stores them all, and the getters
 * return them unchanged.
 */
package com.prisarel.antibot;

public class SessionInfo2 {

    long timestamp;
    long expiry;
    String name;
    JoinAttempt[] firstSlots;
    JoinAttempt[] secondSlots;
    JoinAttempt[] thirdSlots;
    JoinAttempt[] fourthSlots;
    boolean enabled;
    int height;
    int width;
    int depth;
    String label;

    /**
     * The parameter order differs from the field order, and the arrays map by position: highSlots
     * to firstSlots, allSlots to secondSlots, filteredIds to thirdSlots, issueSlots to
     * fourthSlots.
     */
    public SessionInfo2(int width, String name, String label, boolean enabled, int height, int depth, JoinAttempt[] highSlots, JoinAttempt[] allSlots, JoinAttempt[] filteredIds, JoinAttempt[] issueSlots, long timestamp, long expiry) {
        this.width = width;
        this.name = name;
        this.label = label;
        this.enabled = enabled;
        this.height = height;
        this.depth = depth;
        // The arrays are stored as passed, not copied, so a change the caller makes later shows
        // through here.
        this.firstSlots = highSlots;
        this.secondSlots = allSlots;
        this.thirdSlots = filteredIds;
        this.fourthSlots = issueSlots;
        this.timestamp = timestamp;
        this.expiry = expiry;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getExpiry() {
        return expiry;
    }

    public String getName() {
        return name;
    }

    /**
     * This returns the stored array itself, so a caller can change this session's contents.
     */
    public JoinAttempt[] getFirstSlots() {
        return firstSlots;
    }

    public int getWidth() {
        return width;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getDepth() {
        return depth;
    }

    public JoinAttempt[] getThirdSlots() {
        return thirdSlots;
    }

    public String getLabel() {
        return label;
    }

    public JoinAttempt[] getSecondSlots() {
        return secondSlots;
    }

    public JoinAttempt[] getFourthSlots() {
        return fourthSlots;
    }

    public int getHeight() {
        return height;
    }
}
