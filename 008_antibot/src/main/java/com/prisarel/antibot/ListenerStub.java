package com.prisarel.antibot;

public class ListenerStub implements ComponentFormatter {
}
