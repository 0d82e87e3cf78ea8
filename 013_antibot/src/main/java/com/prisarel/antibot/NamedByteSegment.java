/*
 * A response data record that carries a name alongside its byte buffer and length.
 */
package com.prisarel.antibot;

public class NamedByteSegment extends ResponseData {
    /**
     * Both shifted operands are zero, so the value is zero whatever the shift distances are. This
     * makes EMPTY a segment with no buffer, no name and length zero.
     */
    private static int offset = 0 >>> 47 | 0 << -47;
    static final NamedByteSegment EMPTY = new NamedByteSegment(null, offset, null);
    private final String name;

    public String getName() {
        return name;
    }

    public NamedByteSegment(byte[] buf, int len, String name) {
        super(buf, len);
        this.name = name;
    }
}
