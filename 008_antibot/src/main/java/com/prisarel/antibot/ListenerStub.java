package com.prisarel.antibot;

public class ListenerStub implements StringPacketFactory {
}
