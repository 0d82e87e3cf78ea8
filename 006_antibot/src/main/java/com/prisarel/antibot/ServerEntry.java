package com.prisarel.antibot;

import lombok.Generated;

public class ServerEntry {
    final int port;
    final String name;
    private static int DEFAULT_FLAGS = Integer.reverse(-1);
    int flags = DEFAULT_FLAGS;

    public String getName() {
        return this.name;
    }

    @Generated
    public ServerEntry(String name, int port) {
        this.name = name;
        this.port = port;
    }

    public int getFlags() {
        return this.flags;
    }

    public int getPort() {
        return this.port;
    }
}
