package com.prisarel.antibot;

public interface AntiBotConfig extends ClientInfo {

    void setName(String name);
}
