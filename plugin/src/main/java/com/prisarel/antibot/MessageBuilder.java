/*
 * Assembles a text line from prefix and suffix, optionally followed by an extra colour segment.
 */
package com.prisarel.antibot;

import java.util.List;

import javax.annotation.Nullable;

public interface MessageBuilder {

    public String getPrefix();

    public String getSuffix();

    public @Nullable String getLabel();

    public List<ReplacedText> getEntries();

    public boolean isActive();

    /**
     * Order is prefix, a decoded separator, suffix, then a decoded tail. When colored is true, one
     * more decoded piece is appended. Label, entries and isActive do not affect the result.
     */
    public default String build(boolean colored) {
        StringBuilder builder = new StringBuilder();
        builder.append(getPrefix())
                .append(StringDecoderE2.decode("\u0508", (byte) 31, 70))
                .append(getSuffix())
                .append(ExceptionStrings.decode("\u0440\u047d\u0475\u0487", (byte) 31, 68));
        if (colored) {
            builder.append(BitDecoder.decode("\u0509\u0550\u054a\u054e", (byte) 31, 69));
        }
        return builder.toString();
    }
}
