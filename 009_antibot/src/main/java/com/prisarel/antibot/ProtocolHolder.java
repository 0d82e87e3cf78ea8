package com.prisarel.antibot;

import lombok.Generated;

public class ProtocolHolder {

    private static ServerAccess instance;

    public static void setInstance(ServerAccess instance) {
        ProtocolHolder.instance = instance;
    }

    @Generated
    public static ServerAccess getInstance() {
        return instance;
    }

}
