/*
 * A fixed holder for a message format, its locale and an optional reason, which may be null.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class MessageTemplate {
    final String locale;
    final String format;
    @Nullable
    final String reason;

    public MessageTemplate(String format, String locale, @Nullable String reason) {
        this.format = format;
        this.locale = locale;
        this.reason = reason;
    }
}
