/*
 * Describes a message with an optional label, a prefix, a suffix and a list of replaced text
 * items. describe joins the prefix and suffix with a decoded separator.
 */
package com.prisarel.antibot;

import java.util.List;

import javax.annotation.Nullable;

public interface MessageSource {

    /**
     * May return null.
     */
    @Nullable String getLabel();

    String getPrefix();

    String getSuffix();

    List<ReplacedText> getItems();

    default String describe() {
        return getPrefix() + StringDecoder7.decode("\u03db\u0432", (byte) 2, 67) + getSuffix();
    }
}
