/*
 * Immutable holder that pairs a host string with a label and an optional extra value that may be
 * null.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class HostRecord {

    final String label;
    @Nullable
    final String extra;
    final String host;

    public HostRecord(String host, String label, @Nullable String extra) {
        this.host = host;
        this.label = label;
        this.extra = extra;
    }
}
