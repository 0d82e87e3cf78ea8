package com.prisarel.antibot;

import lombok.Generated;

public class TaggedPayload extends EncryptedText2 {

    private static int defaultOffset = Integer.reverse(0);
    static final TaggedPayload EMPTY = new TaggedPayload(null, TaggedPayload.defaultOffset, null);
    private final String tag;

    public TaggedPayload(byte[] message, int len, String tag) {
        super(message, len);
        this.tag = tag;
    }

    @Generated
    public String getTag() {
        return tag;
    }
}
