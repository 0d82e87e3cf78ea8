package com.prisarel.antibot;

import lombok.Generated;

public class InstanceHolder {

    private static ProfileRegistry instance;

    @Generated
    public static ProfileRegistry getInstance() {
        return instance;
    }

    public static void setInstance(ProfileRegistry instance) {
        InstanceHolder.instance = instance;
    }
}
