package com.prisarel.antibot;

@FunctionalInterface
public interface RequestHandler {

    ConfigPacket doRequest(Registry registry, String code);

}
