package com.prisarel.antibot;

public class FloatHolder implements ChannelOwner {

    private float value;
}
