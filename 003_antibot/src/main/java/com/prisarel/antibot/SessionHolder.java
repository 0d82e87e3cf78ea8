package com.prisarel.antibot;

import lombok.Generated;

public class SessionHolder {

    private static UserRegistry instance;

    public static void setInstance(UserRegistry instance) {
        SessionHolder.instance = instance;
    }

    @Generated
    public static UserRegistry getInstance() {
        return instance;
    }
}
