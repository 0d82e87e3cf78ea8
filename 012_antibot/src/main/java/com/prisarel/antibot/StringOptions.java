package com.prisarel.antibot;

import lombok.Generated;

public class StringOptions {
    private static int defaultFlag = ((0 >>> 252 | 0 << -252) & ~0);
    private final boolean enabled;
    private final String[] values;

    public static StringOptions of(boolean enabled, String ... values) {
        return new StringOptions(values, enabled);
    }

    @Generated
    private StringOptions(String[] values, boolean enabled) {
        this.values = values;
        this.enabled = enabled;
    }

    @Generated
    public boolean isEnabled() {
        return this.enabled;
    }

    public static StringOptions ofDefault(String ... values) {
        return StringOptions.of(defaultFlag != 0, values);
    }

    @Generated
    public String[] getValues() {
        return this.values;
    }
}
