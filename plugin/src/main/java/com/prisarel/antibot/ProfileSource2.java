/*
 * Defines a source of URL parts, and buildUrl joins its scheme and path with decoded text between
 * and after them.
 */
package com.prisarel.antibot;

import java.util.List;

import javax.annotation.Nullable;

/**
 * مصدر يبني نصاً من {@link #getScheme()} و{@link #getPath()}.
 */
public interface ProfileSource2 {

    @Nullable
    String getQuery();

    boolean isSecure();

    default String buildUrl(boolean withQuery) {
        // The result is always scheme, decoded separator, path, decoded suffix, in that order.
        String url = getScheme() + StringDecoderH.decode("\u04d5", (byte) 81, 68) + getPath() + StringDecoderFive.decode("\u014f\u018c\u0184\u0196", (byte) 81, 66);

        if (withQuery) {
            url += StringDecoder2.decode("\u053b\u0582\u057c\u0580", (byte) 81, 70);
        }

        return url;
    }

    String getHost();

    List<ReplacedText> getEntries();

    String getPath();

    String getScheme();
}
