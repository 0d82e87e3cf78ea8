package com.prisarel.antibot;

public interface Worker extends StatusBase {

    boolean isEnabled();

    boolean isActive();

    Runnable createTask();

    void reset();

    int getPriority();
}
