/*
 * HTTP response that also carries a text value alongside the byte body and status code.
 */
package com.prisarel.antibot;

import lombok.Getter;

public class TextValue extends HttpResponse {

    /**
     * Shared empty result with no body, no text and status 0.
     */
    static final TextValue DEFAULT = new TextValue(null, 0, null);

    @Getter
    private final String text;

    public TextValue(byte[] body, int statusCode, String text) {
        super(body, statusCode);
        this.text = text;
    }
}
