package com.prisarel.antibot;

public interface ScheduledTask2 extends StatusBase {

    boolean isEnabled();

    boolean isActive();

    Runnable createTask();

    void reset();

    int getPriority();
}
