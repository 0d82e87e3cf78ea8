/*
 * Holds two texts and an optional hover text that may be null. All are final and set once in the
 * constructor.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class MessageTemplate {

    final String primaryText;
    final String secondaryText;
    @Nullable
    final String nullableHoverText;

    public MessageTemplate(String s, String s1, @Nullable String hoverText) {
        this.primaryText = s;
        this.secondaryText = s1;
        this.nullableHoverText = hoverText;
    }
}
