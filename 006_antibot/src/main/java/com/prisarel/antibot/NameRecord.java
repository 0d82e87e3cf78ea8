/*
 * Holds three strings, a primary, a secondary and an optional one that may be null, set once and
 * read directly by package code.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class NameRecord {

    final String secondary;
    final String primary;
    @Nullable
    final String optional;

    public NameRecord(String primary, String secondary, @Nullable String optional) {
        this.primary = primary;
        this.secondary = secondary;
        this.optional = optional;
    }
}
