/*
 * Holds one entry's twelve values: id, name, label, enabled flag, size, offset, start and end
 * times, and four TimedSession arrays (parts, left and right children, extras). The constructor
 * sets every field, and each field has a plain getter. The fields are package-private and not
 * final, so code in the same package can change them after construction. The getters return the
 * stored arrays themselves, so changes a caller makes to an array show up in this entry.
 */
package com.prisarel.antibot;

public class FilterEntry {
    TimedSession[] leftChildren;
    boolean enabled;
    long startTime;
    long endTime;
    String label;
    String name;
    int id;
    int offset;
    TimedSession[] rightChildren;
    TimedSession[] parts;
    int size;
    TimedSession[] extras;

    public FilterEntry(
            int id,
            String name,
            String label,
            boolean enabled,
            int size,
            int offset,
            TimedSession[] parts,
            TimedSession[] leftChildren,
            TimedSession[] rightChildren,
            TimedSession[] extras,
            long startTime,
            long endTime) {

        this.id = id;
        this.name = name;
        this.label = label;
        this.enabled = enabled;
        this.size = size;
        this.offset = offset;
        this.parts = parts;
        this.leftChildren = leftChildren;
        this.rightChildren = rightChildren;
        this.extras = extras;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getLabel() {
        return label;
    }

    public int getId() {
        return id;
    }

    public long getEndTime() {
        return endTime;
    }

    public TimedSession[] getRightChildren() {
        return rightChildren;
    }

    public TimedSession[] getLeftChildren() {
        return leftChildren;
    }

    public long getStartTime() {
        return startTime;
    }

    public TimedSession[] getExtras() {
        return extras;
    }

    public int getSize() {
        return size;
    }

    public TimedSession[] getParts() {
        return parts;
    }

    public int getOffset() {
        return offset;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
