package com.prisarel.antibot;

import lombok.Generated;

public class HttpResponse extends ObfuscatedString {
    private final String token;
    static final HttpResponse EMPTY;
    private static int ZERO = 0 >>> 222 | 0 << -222;

    public HttpResponse(byte[] bytes2, int n, String string) {
        super(bytes2, n);
        this.token = string;
    }

    @Generated
    public String getToken() {
        return this.token;
    }

    static {
        EMPTY = new HttpResponse(null, ZERO, null);
    }
}
