/*
 * Carries one record's metadata (flags, label, path, offset, length, timestamp, size and a
 * compressed flag) together with four LoginAttempt arrays. Everything is set once through the
 * constructor and read back through plain getters. No method computes or checks anything, so any
 * agreement between offset, length and size depends on whoever builds the entry.
 */
package com.prisarel.antibot;

public class ArchiveEntry {
    /**
     * Fields are package-private and not final, so code in this package can change them after
     * construction even though the public surface is getters only.
     */
    int flags;
    String label;
    long timestamp;
    LoginAttempt[] quaternaryEntries;
    int offset;
    LoginAttempt[] tertiaryEntries;
    boolean compressed;
    LoginAttempt[] secondaryEntries;
    LoginAttempt[] primaryEntries;
    int length;
    long size;
    String path;

    public int getFlags() {
        return this.flags;
    }

    public LoginAttempt[] getTertiaryEntries() {
        return this.tertiaryEntries;
    }

    public String getLabel() {
        return this.label;
    }

    public long getSize() {
        return this.size;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getPath() {
        return this.path;
    }

    public int getOffset() {
        return this.offset;
    }

    public int getLength() {
        return this.length;
    }

    /**
     * Stores each argument as given, with no null or range checks, and keeps the four arrays by
     * reference, so changes made through the getters' results show up here. Parameter order
     * differs from field order, and offset/length (int, int) and timestamp/size (long, long) would
     * compile silently if swapped.
     */
    public ArchiveEntry(int flags, String label, String path, boolean compressed, int offset, int length, LoginAttempt[] primaryEntries, LoginAttempt[] secondaryEntries, LoginAttempt[] tertiaryEntries, LoginAttempt[] quaternaryEntries, long timestamp, long size) {
        this.flags = flags;
        this.label = label;
        this.path = path;
        this.compressed = compressed;
        this.offset = offset;
        this.length = length;
        this.primaryEntries = primaryEntries;
        this.secondaryEntries = secondaryEntries;
        this.tertiaryEntries = tertiaryEntries;
        this.quaternaryEntries = quaternaryEntries;
        this.timestamp = timestamp;
        this.size = size;
    }

    public LoginAttempt[] getQuaternaryEntries() {
        return this.quaternaryEntries;
    }

    public boolean isCompressed() {
        return this.compressed;
    }

    public LoginAttempt[] getPrimaryEntries() {
        return this.primaryEntries;
    }

    public LoginAttempt[] getSecondaryEntries() {
        return this.secondaryEntries;
    }
}
